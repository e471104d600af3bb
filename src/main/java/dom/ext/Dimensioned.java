package dom.ext;

/**
 * Exposes a pixel width and height so callers can size content without knowing the concrete type.
 */
public interface Dimensioned {

  int getWidth();

  int getHeight();

}
