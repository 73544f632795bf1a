// Stand-in for the platform's text attributes (com.intellij.openapi.editor.markup.TextAttributes): the
// colours and font style of a stretch of editor text. The core jar holds a copy stripped of its
// constructor with values and its setters, so this copy, first on the class path, keeps them.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Objects;

/**
 * Holds only these six values; the platform's class also keeps additional effects, which clone,
 * equals and hashCode here cannot carry.
 */
public class TextAttributes implements Cloneable {
  public static final TextAttributes ERASE_MARKER = new TextAttributes();

  private Color foregroundColor;
  private Color backgroundColor;
  private Color effectColor;
  private Color errorStripeColor;
  private EffectType effectType;
  private int fontType;

  public TextAttributes() {}

  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType, int fontType) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.effectColor = effectColor;
    this.effectType = effectType;
    this.fontType = fontType;
  }

  public Color getForegroundColor() { return foregroundColor; }
  public void setForegroundColor(Color color) { foregroundColor = color; }
  public Color getBackgroundColor() { return backgroundColor; }
  public void setBackgroundColor(Color color) { backgroundColor = color; }
  public Color getEffectColor() { return effectColor; }
  public void setEffectColor(Color color) { effectColor = color; }
  public Color getErrorStripeColor() { return errorStripeColor; }
  public void setErrorStripeColor(Color color) { errorStripeColor = color; }
  public EffectType getEffectType() { return effectType; }
  public void setEffectType(EffectType type) { effectType = type; }
  public int getFontType() { return fontType; }
  public void setFontType(int type) { fontType = type; }

  @Override
  public TextAttributes clone() {
    TextAttributes copy = new TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType);
    copy.errorStripeColor = errorStripeColor;
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TextAttributes)) return false;
    TextAttributes t = (TextAttributes)o;
    return Objects.equals(foregroundColor, t.foregroundColor) && Objects.equals(backgroundColor, t.backgroundColor) &&
           Objects.equals(effectColor, t.effectColor) && Objects.equals(errorStripeColor, t.errorStripeColor) &&
           effectType == t.effectType && fontType == t.fontType;
  }

  @Override
  public int hashCode() { return Objects.hash(foregroundColor, backgroundColor, effectColor, errorStripeColor, effectType, fontType); }

  @Override
  public String toString() {
    return "[" + foregroundColor + "," + backgroundColor + "," + fontType + "," + effectType + "," + effectColor + "," + errorStripeColor + "]";
  }
}
