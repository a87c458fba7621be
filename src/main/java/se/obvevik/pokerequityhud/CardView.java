/*
 * Shows a hand of cards as one line of suit symbols, each coloured by suit and followed by its
 * value, and scales the text to the width it is given. setCards turns a space-separated hand into
 * HTML with a font colour per suit taken from Settings. onMeasure then resizes the text and sets
 * the view's height to a single line.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CardView extends TextView {
   Context context;

   public CardView(Context context) {
      super(context);
      this.context = context;
   }

   public CardView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
   }

   public CardView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.context = context;
   }

   // Cards are space separated, each a suit letter followed by a value letter
   private String htmlColoredUnicodeCards(String hand) {
      Settings settings = Settings.getInstance();
      String[] cards = hand.split(" ");
      String html = "";

      for(String card : cards) {
         // Empty tokens from repeated spaces are skipped, but any other token needs at least two
         // characters, or charAt(1) throws.
         if (!card.equals("")) {
            // A suit letter other than S, H, D or C keeps this code point and gets a magenta
            // colour.
            int unicodeStart = 127183;
            char suit = card.charAt(0);
            char value = card.charAt(1);
            String color;
            if (suit == 'S') {
               color = settings.htmlColorSpades();
               unicodeStart = 9828;
            } else if (suit == 'H') {
               color = settings.htmlColorHearts();
               unicodeStart = 9825;
            } else if (suit == 'D') {
               color = settings.htmlColorDiamonds();
               unicodeStart = 9826;
            } else if (suit == 'C') {
               color = settings.htmlColorCloves();
               unicodeStart = 9831;
            } else {
               color = "#ff00ff";
            }

            // Written as a hex HTML entity, e.g. 9828 becomes "&#x2664;".
            String unicodeChar = "&#x" + Integer.toString(unicodeStart, 16) + ";";
            // Value T is shown as 10, and each card ends with a space inside its font tag, so the
            // cards read apart.
            html = html + "<font color=\"" + color + "\">" + unicodeChar + (value == 'T' ? "10" : value + "") + " " + "</font>";
         }
      }

      return html;
   }

   public void setCards(String cards) {
      String html = this.htmlColoredUnicodeCards(cards);
      // Html.fromHtml turns the font tags into colour spans and the hex entities into the suit
      // characters.
      this.setText(Html.fromHtml(html));
   }

   protected void refitText(int width) {
      // Size in pixels: a tenth of the width, capped
      // by a tenth of screenDpi. A width of 600 gives at most 60.
      float newTextSize = Math.min(width / 10, Settings.getInstance().screenDpi / 10);
      this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
      this.refitText(parentWidth);
      // Runs after refitText, so getLineHeight reflects the new text size; the width is the spec
      // size whatever its mode.
      this.setMeasuredDimension(parentWidth, this.getLineHeight());
   }
}
