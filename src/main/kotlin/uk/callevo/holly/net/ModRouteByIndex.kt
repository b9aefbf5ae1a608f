package uk.callevo.holly.net

/** Orders routes by [ModRoute.index]. */
internal class ModRouteByIndex : Comparator<ModRoute> {
  /**
   * Ascending by index; equal indexes compare as 0, so a stable sort keeps their given order.
   */
  override fun compare(a: ModRoute, b: ModRoute): Int = compareValues(a.index, b.index)
}
