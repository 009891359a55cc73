/*
 * Declares four fixed constants, CPU, MEM, DISK and NET, for choosing a gauge metric.
 */
package com.fendato.shellpilot.ui.home

enum class GaugeMetric { CPU, MEM, DISK, NET }
