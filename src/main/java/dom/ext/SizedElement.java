package dom.ext;

/**
 * Element that also reports a width and height.
 */
public interface SizedElement extends ElementNode, Dimensioned {

}
