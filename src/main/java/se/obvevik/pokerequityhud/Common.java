/*
 * Static helpers for comparing and reshaping Android rectangles that belong to Recognition
 * results, and for printing recognition chains and card lists. The multiply, divide and squarify
 * helpers change the Rect passed to them in place. integerRect and chainUnion return new rects,
 * and the overlap measures return floats. getRecognitionMappingByArea uses IOU(Rect, Rect) to pair
 * detections from two lists. The string helpers return an empty string for a null list.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;

import se.obvevik.pokerequityhud.poker.Card;

public class Common{
	private static Random random = new Random();
	/**
	 * Returns true when both arguments are the same list or both are null, and false when exactly
	 * one is null. Otherwise it defers to List.equals, which compares the elements in order.
	 */
	public static<T> boolean nullSafeListEqual(List<T> l1, List<T> l2) {
		if( l1 == l2) {
			return true;
		}
		if( l1 == null && l2 != null) {
			return false;
		}
		if( l1 != null && l2 == null) {
			return false;
		}
		return l1.equals(l2);
	}
	  /**
	   * The casts truncate toward zero, so 1.9 becomes 1 and -1.9 becomes -1; the edges are not
	   * rounded.
	   */
	  public static Rect integerRect(RectF rectf) {
	    return new Rect((int)rectf.left, (int) rectf.top, (int)rectf.right, (int)rectf.bottom);
	  }

	  /**
	   * Gives the share of r2's area that r1 covers, so swapping the arguments changes the result.
	   * When the rects do not meet, Rect.setIntersect leaves overlap empty, which gives 0.
	   * Example: r1 (0,0,10,10) and r2 (5,0,15,10) share 50 of r2's 100, giving 0.5.
	   */
	  public static float overlappingAreaFraction(Rect r1, Rect r2) {
	    Rect overlap = new Rect();
	    overlap.setIntersect(r1, r2);
	    return (float)(overlap.width() * overlap.height()) / (float)(r2.width() * r2.height());
	  }
	  /**
	   * Divides the intersection area by the union area, giving a value from 0 to 1. Example: r1
	   * (0,0,10,10) and r2 (5,0,15,10) overlap by 50, their union is 100+100-50=150, and the
	   * result is about 0.333. Disjoint rects leave overlap empty and give 0.
	   */
	  public static float IOU(Rect r1, Rect r2) {
	    Rect overlap = new Rect();
	    overlap.setIntersect(r1, r2);
	    float a1 = r1.width() * r1.height();
	    float a2 = r2.width() * r2.height();
	    return overlap.width() * overlap.height() / (a1 + a2 - overlap.width() * overlap.height());
	  }

	  /**
	   * This overload compares two areas rather than two rects. It returns the square root of the
	   * smaller area over the larger, so equal areas give 1 and areas of 4 and 16 give 0.5. The
	   * small offset stops two zero areas from dividing zero by zero; they give 1 instead.
	   */
	  public static float IOU(float a1, float a2) {
	    return (float)(Math.sqrt(Math.min(a1, a2) + (double) 0.0001f) / Math.sqrt(Math.max(a1, a2) + (double) 0.0001f));
	  }
	  public static void multiplyRectF(RectF rect, int factor) {
	    rect.left *= factor;
	    rect.right *= factor;
	    rect.top *= factor;
	    rect.bottom *= factor;
	  }
	  public static void multiplyRect(Rect rect, int factor) {
	    rect.left *= factor;
	    rect.top *= factor;
	    rect.right *= factor;
	    rect.bottom *= factor;
	  }
	  /**
	   * Treats right and bottom as the last covered cell rather than one past it, so the scaled
	   * rect covers whole cells. For example, (1,1,2,2) scaled by 4 becomes (4,4,12,12).
	   */
	  public static void multiplyRectInclusiveToExclusive(Rect rect, int factor) {
	    rect.left *= factor;
	    rect.top *= factor;
	    rect.right = (rect.right + 1) * factor;
	    rect.bottom = (rect.bottom + 1) * factor;
	  }
	  /**
	   * Right and bottom are first made inclusive, then every edge is divided with truncating
	   * integer division. For non-negative coordinates the result covers each cell that holds a
	   * covered pixel. For example, (5,5,13,13) divided by 4 gives (1,1,3,3), and (4,4,12,12)
	   * divided by 4 gives back (1,1,2,2).
	   */
	  public static void divideRect(Rect rect, int factor) {
	      rect.left /= factor;
	      rect.right -= 1;
	      rect.right /= factor;
	      rect.top /= factor;
	      rect.bottom -= 1;
	      rect.bottom /= factor;
	  }
	  /**
	   * Widens the rect to at least its own height and raises it to at least its own width, and
	   * each side also reaches at least minLengthSuggested. Growth is split evenly between the two
	   * sides, with the odd pixel going right or down. Before the clamping below, no side ever
	   * shrinks. Example: a rect 10 wide and 30 tall with a minimum of 20 gains 20 in width and
	   * nothing in height, ending 30 by 30.
	   */
	  public static void squarify(Rect _originalRect, int maxWidth, int maxHeight, int minLengthSuggested) {
	    int side = Math.max(_originalRect.height(), minLengthSuggested);
	    int side2 = Math.max(_originalRect.width(), minLengthSuggested);

	    int xOffset = Math.max(0, side - _originalRect.width());
	    int yOffset = Math.max(0, side2 - _originalRect.height());

	    _originalRect.left -= xOffset / 2;
	    _originalRect.right += (xOffset - xOffset / 2);
	    _originalRect.top -= yOffset / 2;
	    _originalRect.bottom += (yOffset - yOffset / 2);

	    // Shifts the rect back inside [0,maxWidth] x [0,maxHeight] by how far its unclamped edges
	    // stick out, then clamps it. A negative left or top moves it right or down; a right or
	    // bottom past the screen moves it left or up.
	    int xShift = Math.max(0, -_originalRect.left) - Math.max(0, _originalRect.right - maxWidth);
	    int yShift = Math.max(0, -_originalRect.top) - Math.max(0, _originalRect.bottom - maxHeight);
	    // Example with maxWidth 100: left -5 and right 25 give an xShift of 5, so the rect moves
	    // to 0..30 and needs no clamping. A rect wider than the screen gets both terms, and the
	    // clamps then cut it to 0..maxWidth.
	    _originalRect.right = Math.min(maxWidth, _originalRect.right + xShift);
	    _originalRect.bottom = Math.min(maxHeight, _originalRect.bottom + yShift);
	    _originalRect.left = Math.max(0, _originalRect.left + xShift);
	    _originalRect.top = Math.max(0, _originalRect.top + yShift);
	  }
	  /**
	   * Pairs recognitions from two lists by overlap. Every pair with a positive IOU is scored and
	   * the pairs are sorted best first. Each recognition is then mapped to the partner from its
	   * highest-scoring pair. The two maps are filled independently, so two items in first can map
	   * to the same item in second. An item that overlaps nothing in the other list is absent from
	   * both maps.
	   */
	  static public Pair<IdentityHashMap<Recognition, Recognition>, IdentityHashMap<Recognition, Recognition>>
				  getRecognitionMappingByArea(List<Recognition> first, List<Recognition> second) {
	    List<Pair<Float, Point>> pairs = new ArrayList<Pair<Float, Point>>(first.size() * second.size());
	    {
	      int i = 0;
	      for (Recognition f : first) {
	        int j = 0;
	        for (Recognition s : second) {
	          float score = Common.IOU(f.location, s.location);
	          if (score > 0)
	            pairs.add(new Pair<Float, Point>(score, new Point(i, j)));
	          ++j;
	        }
	        ++i;
	      }
	    }
	    // The comparison is reversed so scores run from highest to lowest. List.sort is stable, so
	    // equal scores keep their first-then-second index order.
	    pairs.sort(new Comparator<Pair<Float, Point>>() {
	      @Override
	      public int compare(Pair<Float, Point> fst, Pair<Float, Point> snd) {
	        return snd.first.compareTo(fst.first);
	      }
	    });

	    /* Use the identityhashmap in order to be able to differentiate between distinct recognition instances
	    that coincidentally compare equal. */
	    IdentityHashMap<Recognition, Recognition> firstToSecond = new IdentityHashMap<Recognition, Recognition>();
	    IdentityHashMap<Recognition, Recognition> secondToFirst = new IdentityHashMap<Recognition, Recognition>();
	    for(Pair<Float, Point> p : pairs) {
	      final Point index = p.second;
	      Recognition f = first.get(index.x);
	      Recognition s = second.get(index.y);
	      // Pairs arrive best first, so the first entry stored for a key is its best match and
	      // later, weaker pairs are skipped.
	      if( !firstToSecond.containsKey(f)) {
	        firstToSecond.put(f, s);
	      }
	      if( !secondToFirst.containsKey(s)) {
	        secondToFirst.put(s, f);
	      }
	    }

	    return new Pair<>(firstToSecond, secondToFirst);
	  }
	  /**
	   * Appends each title followed by its rect as (left,top,right,bottom) and a trailing space. A
	   * null entry adds only "null", with no space after it.
	   */
	  public static String verboseChainString(List<Recognition> chain) {
	    String res = "";
	    if( chain == null) {
	      return "";
	    }
	    for(Recognition r : chain) {
	      if( r == null) {
	        res += "null";
	      } else {
	        res += r.title + "(" + r.location.left + "," + r.location.top + "," + r.location.right + "," + r.location.bottom + ") ";
	      }
	    }
	    return res;
	  }
	  public static String chainString(List<Recognition> chain) {
	    String res = "";
	    if( chain == null) {
	      return "";
	    }
	    for(Recognition r : chain) {
	      if( r == null) {
	        res += "null";
	      } else {
	        res += r.title + " ";
	      }
	    }
	    return res;
	  }
	  public static String cardString(List<Card> handCards) {
	      String res = "";
	      if( handCards == null) {
	          return "";
	      }
	      for(Card r : handCards) {
	    	  if( r==null) {
	    		  res += "null";
	    	  } else {
	    		  res += r.getCardName() + " ";
	    	  }
	      }
	      return res;
	  }
	  /**
	   * Starts from the union of the first and last items, so the horizontal extent comes from
	   * those two items only. The loop then only extends top and bottom to cover the middle items.
	   * The chain must be non-empty, because get(0) is read unconditionally. A single item yields
	   * a copy of its own rect.
	   */
	  public static Rect chainUnion(List<Recognition> chain) {
	    Rect unionLocation = new Rect(chain.get(0).location);
	    int last = chain.size() - 1;
	    unionLocation.union(chain.get(last).location);
	    for(int i=1; i < chain.size()-1; i++) {
	      Rect candidate = chain.get(i).location;
	      if( candidate.top < unionLocation.top) {
	        unionLocation.top = candidate.top;
	      }
	      if( candidate.bottom > unionLocation.bottom) {
	        unionLocation.bottom = candidate.bottom;
	      }
	    }

	    return unionLocation;

	  }
	  
}
