/* Stand-in for the device's M3G (JSR-184) renderer: only the members this game calls; it draws nothing. */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major; post- operations multiply on the right (M = M * T), as in JSR-184. */
public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {
            1, 0, 0, tx,
            0, 1, 0, ty,
            0, 0, 1, tz,
            0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] {
            sx, 0, 0, 0,
            0, sy, 0, 0,
            0, 0, sz, 0,
            0, 0, 0, 1 });
    }

    /** Rotation of angle degrees about the axis (ax, ay, az); a zero angle leaves the matrix as it is. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0.0f) {
            throw new IllegalArgumentException();
        }
        float x = ax / length;
        float y = ay / length;
        float z = az / length;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float t = 1.0f - c;
        postMultiply(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1 });
    }

    private void postMultiply(float[] b) {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                m[row * 4 + col] = sum;
            }
        }
    }
}
