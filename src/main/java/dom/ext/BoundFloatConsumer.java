package dom.ext;

/**
 * Marker subtype of FloatConsumer that adds no members of its own.
 */
public interface BoundFloatConsumer extends FloatConsumer {

}
