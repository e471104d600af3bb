package dom.ext;

/**
 * Element combining the bound alpha consumer with element behaviour.
 */
public interface FloatElement extends BoundFloatConsumer, ElementNode {

}
