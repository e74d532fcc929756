package xyz.weldero.kakeibo.domain.model

/*
*  To regroup and filter data based on Home or Chart.
*/
enum class FilterModeToRegroupData { CHART, HOME }
