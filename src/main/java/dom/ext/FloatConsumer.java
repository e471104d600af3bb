package dom.ext;

/**
 * Receives one float alpha value; the allowed range is left to implementers.
 */
public interface FloatConsumer {

  void setAlpha(float a);

}
