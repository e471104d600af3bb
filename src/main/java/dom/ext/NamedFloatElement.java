package dom.ext;

/**
 * Element that takes an alpha value and a settable name.
 */
public interface NamedFloatElement extends FloatConsumer, ElementNode {

  void setName(String name);

}
