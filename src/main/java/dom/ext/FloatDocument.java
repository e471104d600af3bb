package dom.ext;

import org.w3c.dom.Document;

/**
 * A DOM Document that also accepts an alpha value and exposes two typed views of its root.
 */
public interface FloatDocument extends Document, FloatConsumer {

  public ExtendedElement getExtendedRoot();

  public ElementNode getRoot();

}
