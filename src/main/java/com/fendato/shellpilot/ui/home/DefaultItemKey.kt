package com.fendato.shellpilot.ui.home
