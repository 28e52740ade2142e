/*
 * Acts as a key whose equality and hash depend only on the wrapped font; toString always reports
 * loaderKey as null.
 */
package unnamed;

public final class FontKey {
    public final Source font;

    public FontKey(Source font) {
        this.font = font;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof FontKey)) {
                return false;
            } else {
                FontKey key = (FontKey) other;
                return RuntimeUtils.areEqual(this.font, key.font);
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // font must be non-null here; equal fonts give equal hashes, as equals requires.
        return this.font.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "Key(font=" + this.font + ", loaderKey=" + null + ")";
    }
}
