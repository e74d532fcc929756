// Stand-in for the plot types of the YCharts library, which no registry here serves: only the pie.
package co.yml.charts.common.model

enum class PlotType { Pie }
