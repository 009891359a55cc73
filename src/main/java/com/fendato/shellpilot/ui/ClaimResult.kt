package com.fendato.shellpilot.ui

/** 认领按服务器保存的私钥的结果：导入数、跳过数（指纹已存在）、失败项（"服务器: 原因"） */
data class ClaimResult(val imported: Int, val skipped: Int, val failed: List<String>)
