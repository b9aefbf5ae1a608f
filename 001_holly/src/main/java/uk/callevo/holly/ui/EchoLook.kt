package uk.callevo.holly.ui

 /**
  * Data class, so equal looks compare equal and copy() changes single fields.
  */
 data class EchoLook(
    val time: Double, val feedback: Double, val level: Double,
    val zoom: Double, val rotate: Double,
    val offsetX: Double, val offsetY: Double,
    val anchorX: Double, val anchorY: Double,
    val hue: Double, val grey: Double, val ping: Int,
)
