/*
 * Groups grid cells into 4-connected blobs and keeps, for each blob, an inclusive bounding box and
 * its list of cells. Points arrive through addPoints, and each empty cell either starts a new blob
 * or joins a neighbouring blob, merging any other neighbouring blobs into that one. The matrix
 * holds each cell's blob id and the blobs map holds the box and points for that id, and the
 * methods that move points update both. Callers can then group nearby blobs under a size limit,
 * cut a large blob into tiles, clear an area, or ask whether a rectangle holds any blob cell.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BlobMap {
    /**
     * Cell value that means no blob; ids from getNewBlobId start at 1, so no blob can have this
     * id.
     */
    static final int UNCHANGED = 0;
    static final int MAX_BLOB_ID = 2000000000;
    int width;
    int height;
    /**
     * Indexed as matrix[x][y], width first, and starts zero-filled, so every cell begins as
     * UNCHANGED.
     */
    int[][] matrix;
    /**
     * Maps a blob id to its inclusive bounding box, whose right and bottom are cells of the blob,
     * and to the list of its cells.
     */
    HashMap<Integer, Pair<Rect, List<Point>>> blobs;
    private Random randGen;

    public BlobMap(int w, int h) {
        this.width = w;
        this.height = h;
        this.randGen = new Random();
        this.matrix = new int[w][h];
        this.blobs = new HashMap<Integer, Pair<Rect, List<Point>>>();
    }

    // Random id in 1..MAX_BLOB_ID that is not yet in use
    private Integer getNewBlobId() {
        Integer blobId;
        // 1 + nextInt(MAX_BLOB_ID) can never give UNCHANGED, and the loop draws again until the id
        // is not already a key of blobs.
        while (null != this.blobs.get(blobId = 1 + this.randGen.nextInt(MAX_BLOB_ID))) {
        }
        return blobId;
    }

    private List<Integer> getAdjacentBlobs(int x, int y) {
        // Only the four edge neighbours inside the grid are checked, and two neighbours in the
        // same blob add its id twice.
        ArrayList<Integer> adjacent = new ArrayList<Integer>(4);
        if (x > 0 && this.matrix[x - 1][y] != UNCHANGED) {
            adjacent.add(this.matrix[x - 1][y]);
        }
        if (y > 0 && this.matrix[x][y - 1] != UNCHANGED) {
            adjacent.add(this.matrix[x][y - 1]);
        }
        if (x < this.matrix.length - 1 && this.matrix[x + 1][y] != UNCHANGED) {
            adjacent.add(this.matrix[x + 1][y]);
        }
        if (y < this.matrix[x].length - 1 && this.matrix[x][y + 1] != UNCHANGED) {
            adjacent.add(this.matrix[x][y + 1]);
        }
        return adjacent;
    }

    /**
     * Relabels every cell of from in the matrix, grows the box of onto to cover the box of from,
     * and appends the points of from; the entry for from leaves the map.
     */
    private void mergeBlob(Integer onto, Integer from) {
        Pair<Rect, List<Point>> ontoTuple = this.blobs.get(onto);
        Rect ontoBoundingBox = ontoTuple.first;
        List<Point> ontoPoints = ontoTuple.second;
        Pair<Rect, List<Point>> fromTuple = this.blobs.remove(from);
        // This is null when from was already merged, which happens when the same id appears twice
        // among a cell's neighbours.
        if (fromTuple == null) {
            return;
        }
        Rect fromBoundingBox = fromTuple.first;
        List<Point> fromPoints = fromTuple.second;
        for (Point point : fromPoints) {
            this.matrix[point.x][point.y] = onto;
        }
        // Adding the two corners as points keeps the inclusive box correct even when from is a
        // single cell.
        ontoBoundingBox.union(fromBoundingBox.left, fromBoundingBox.top);
        ontoBoundingBox.union(fromBoundingBox.right, fromBoundingBox.bottom);
        ontoPoints.addAll(fromPoints);
    }

    private int createBlob(int x, int y) {
        Integer newBlobId = this.getNewBlobId();
        this.matrix[x][y] = newBlobId;
        LinkedList<Point> points = new LinkedList<Point>();
        points.add(new Point(x, y));
        Rect rect = new Rect(x, y, x, y);
        this.blobs.put(newBlobId, new Pair<Rect, List<Point>>(rect, points));
        return newBlobId;
    }

    /**
     * Only the box and the point list grow here, so the caller must set the matrix cell itself, as
     * addPoint does before calling this.
     */
    private void addPointToBlob(int blobId, int x, int y) {
        Pair<Rect, List<Point>> blobTuple = this.blobs.get(blobId);
        Rect boundingBox = blobTuple.first;
        List<Point> blobCC = blobTuple.second;
        boundingBox.union(x, y);
        blobCC.add(new Point(x, y));
    }

    public void debugBlobMap() {
        Pair blob;
        int val;
        for (Integer id : this.blobs.keySet()) {
            blob = this.blobs.get(id);
        }
        for (int y = 0; y < this.matrix[0].length; ++y) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < this.matrix.length; ++x) {
                val = this.matrix[x][y];
                val %= 100;
                if (val < 10) {
                    sb.append(" ");
                }
                sb.append(val);
                sb.append(" ");
            }
        }
    }

    /**
     * A cell that already belongs to a blob is ignored, so repeated points add nothing. For
     * example, a cell with blob A on its left and blob B above joins A, and then every cell of B
     * is relabelled to A.
     */
    private void addPoint(int x, int y) {
        if (this.matrix[x][y] == UNCHANGED) {
            List<Integer> adjacentBlobs = this.getAdjacentBlobs(x, y);
            if (adjacentBlobs.size() == 0) {
                this.createBlob(x, y);
            } else {
                // Join the first neighbour and merge the other neighbours into it
                int blobId = adjacentBlobs.get(0);
                this.matrix[x][y] = blobId;
                this.addPointToBlob(blobId, x, y);
                for (Integer id : adjacentBlobs) {
                    if (id == blobId) continue;
                    this.mergeBlob(blobId, id);
                }
            }
        }
    }

    /**
     * Shares the instance lock with clearArea, so the two never run at once; the other methods
     * take no lock.
     */
    synchronized void addPoints(List<Point> points) {
        for (Point p : points) {
            this.addPoint(p.x, p.y);
        }
    }

    /**
     * Returns whichever key the HashMap iterator yields first, not a uniformly random one, and
     * null when there are no blobs.
     */
    public Integer getRandomBlobId() {
        Iterator<Integer> it = this.blobs.keySet().iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    /**
     * Greedily collects bcId and each other blob whose box still fits, together with the growing
     * union box, within largestSideAllowed on both sides. HashMap order decides which blobs are
     * tried first, so earlier picks can shut out later ones. bcId must be a current key, or pair
     * is null.
     */
    Pair<Rect, List<Integer>> getAllFittingBlobs(Integer bcId, int maxSize) {
        LinkedList<Integer> ids = new LinkedList<Integer>();
        ids.add(bcId);
        Pair<Rect, List<Point>> pair = this.blobs.get(bcId);
        Rect boundingBox = new Rect(pair.first);
        // The limit is never below the starting blob's own larger side. For example, with maxSize
        // 50 and a start box spanning x 0..20, a blob spanning x 40..60 would widen the union to
        // 60, so it is skipped.
        int largestSideAllowed = Math.max(maxSize, Math.max(boundingBox.width(), boundingBox.height()));
        Rect tmpBBox = new Rect();
        for (Map.Entry blob : this.blobs.entrySet()) {
            if (((Integer) blob.getKey()).equals(bcId)) continue;
            Rect blobBox = (Rect) ((Pair) blob.getValue()).first;
            // Boxes are inclusive, so a one-cell or one-line box is empty to Rect.union(Rect);
            // its corners are added as points instead, as mergeBlob does.
            tmpBBox.set(boundingBox);
            tmpBBox.union(blobBox.left, blobBox.top);
            tmpBBox.union(blobBox.right, blobBox.bottom);
            if (tmpBBox.width() > largestSideAllowed || tmpBBox.height() > largestSideAllowed) continue;
            boundingBox.set(tmpBBox);
            ids.add((Integer) blob.getKey());
        }
        return new Pair<Rect, List<Integer>>(boundingBox, ids);
    }

    /**
     * Returns the Rect stored in the map, so changing it changes the blob's box.
     */
    Rect getRectForBlob(Integer bcId) {
        return this.blobs.get(bcId).first;
    }

    /**
     * Replaces blobId with a grid of tiles, each a new blob that holds the old cells inside that
     * tile. For example, width 25 and maxSize 10 give 25 / 10 + 1 = 3 columns, spanning left +
     * 0..8, 8..16 and 16..25.
     */
    public void splitIntoMax(Integer blobId, int maxSize) {
        Pair<Rect, List<Point>> blob = this.blobs.remove(blobId);
        Rect br = blob.first;
        List<Point> points = blob.second;
        int nrXSplits = br.width() / maxSize + 1;
        int nrYSplits = br.height() / maxSize + 1;
        for (int x = 0; x < nrXSplits; ++x) {
            for (int y = 0; y < nrYSplits; ++y) {
                int minX = br.left + br.width() * x / nrXSplits;
                int maxX = br.left + br.width() * (x + 1) / nrXSplits;
                int minY = br.top + br.height() * y / nrYSplits;
                int maxY = br.top + br.height() * (y + 1) / nrYSplits;
                Integer newId = this.getNewBlobId();
                LinkedList<Point> newPoints = new LinkedList<Point>();
                int newCenterX = (minX + maxX) / 2;
                int newCenterY = (minY + maxY) / 2;
                // The box starts at the tile centre and then grows with each claimed cell.
                Rect newBr = new Rect(newCenterX, newCenterY, newCenterX, newCenterY);
                for (int cx = minX; cx <= maxX; ++cx) {
                    for (int cy = minY; cy <= maxY; ++cy) {
                        // Bounds are inclusive, so a boundary column or row falls in two tiles;
                        // the first tile relabels those cells and the next one skips them because
                        // they no longer equal blobId.
                        if (this.matrix[cx][cy] != blobId) continue;
                        this.matrix[cx][cy] = newId;
                        newPoints.add(new Point(cx, cy));
                        newBr.union(cx, cy);
                    }
                }
                this.blobs.put(newId, new Pair<Rect, List<Point>>(newBr, newPoints));
            }
        }
    }

    /**
     * Removes the blob and resets its cells to UNCHANGED; bc must be a current key, since the
     * removed pair is used without a check.
     */
    public void clearBlob(Integer bc) {
        Pair<Rect, List<Point>> pair = this.blobs.remove(bc);
        List<Point> points = pair.second;
        for (Point p : points) {
            this.matrix[p.x][p.y] = UNCHANGED;
        }
    }

    /**
     * The area is in inclusive grid cells, as Common.divideRect gives it, like the blob boxes.
     */
    public synchronized void clearArea(Rect area) {
        LinkedList<Integer> blobsToClear = new LinkedList<Integer>();
        LinkedList<Integer> blobsToSplit = new LinkedList<Integer>();
        // Half-open form of the inclusive area, for Rect.intersects and point tests, which treat
        // right and bottom as exclusive.
        Rect exclusiveArea = new Rect(area.left, area.top, area.right + 1, area.bottom + 1);
        for (Map.Entry blob : this.blobs.entrySet()) {
            Pair pair = (Pair) blob.getValue();
            if (area.contains(((Rect) pair.first))) {
                blobsToClear.add((Integer) blob.getKey());
                continue;
            }
            Rect box = (Rect) pair.first;
            // The box is widened by one in the same way, so a box that only touches the area's
            // last row or column still counts as overlapping.
            if (!exclusiveArea.intersects(box.left, box.top, box.right + 1, box.bottom + 1)) continue;
            blobsToSplit.add((Integer) blob.getKey());
        }
        for (Integer bc : blobsToClear) {
            this.clearBlob(bc);
        }
        // Partly covered blobs are rebuilt from their points outside the area
        for (Integer bc : blobsToSplit) {
            LinkedList<Point> points = new LinkedList<Point>();
            List<Point> oldPoints = this.blobs.get(bc).second;
            this.clearBlob(bc);
            for (Point p : oldPoints) {
                // Points on the area's right and bottom edges are inside it. Remaining points
                // may form several new blobs with fresh ids.
                if (exclusiveArea.contains(p.x, p.y)) continue;
                this.addPoint(p.x, p.y);
            }
        }
    }

    /**
     * Reports whether any cell in the inclusive rectangle belongs to a blob. Bounds are clamped to
     * the grid first, so on a 100-wide grid a right of 120 becomes 99, and a rectangle fully
     * outside the grid returns false.
     */
    public boolean hasAreaChanged(int left, int top, int right, int bottom) {
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(this.width - 1, right);
        bottom = Math.min(this.height - 1, bottom);
        for (int x = left; x <= right; ++x) {
            for (int y = top; y <= bottom; ++y) {
                if (this.matrix[x][y] == UNCHANGED) continue;
                return true;
            }
        }
        return false;
    }
}
