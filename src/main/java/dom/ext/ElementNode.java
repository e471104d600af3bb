package dom.ext;

import org.w3c.dom.Element;

/**
 * Marker type so extension elements can be typed apart from plain DOM elements.
 */
public interface ElementNode extends Element {

}
