package dom.ext;

/**
 * Element that can hand back a sized view of itself.
 */
public interface ExtendedElement extends ElementNode {

  SizedElement getSizedElement();

}
