package signature;

/**
 * One point of a signature as the signature screen stores it; a null in a list of points ends a
 * stroke.
 */
public class SignaturePoint {
    public float x;
    public float y;
    public int width;

    public SignaturePoint(float x, float y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }
}
