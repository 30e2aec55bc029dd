package app.geometry;

/**
 * Small float helpers for interpolation, a four-way maximum and point distances.
 */
public final class GeometryUtil {

  public static float lerp(float x, float y, float p) {
    // p = 0 gives x and p = 1 gives y; a p outside 0..1 extrapolates.
    return (1f - p) * x + p * y;
  }

  public static float max(float a, float b, float c, float d) {
    if (a > b && a > c && a > d)
      return a;
    else if (b > c && b > d)
      return b;
    else
      return c > d ? c : d;
  }

  public static float distance(float x, float y, float x1, float y1) {
    return (float) Math
       .hypot(x1 - x, y1 - y);
  }

  // Largest distance from (x, y) to any corner of the given rectangle.
  public static float maxCornerDistance(
    float x, float y, float minX, float minY, float maxX, float maxY) {
    // Example: from (0,0) to the rectangle (1,1)-(4,5), the far corner (4,5) gives sqrt(41), about
    // 6.40.
    return max(
      distance(x, y, minX, minY),
      distance(x, y, maxX, minY),
      distance(x, y, maxX, maxY),
      distance(x, y, minX, maxY));
  }
}
