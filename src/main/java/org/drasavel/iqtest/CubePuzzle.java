/*
 * Builds one cube-folding question with count options. The constructor randomly picks the option
 * images, a board layout and a colour order. drawGridBoard renders the board as a flat grid of
 * coloured squares. drawCube renders each option as an isometric cube showing three faces whose
 * numbers come from faceCorners or cubeFaces. Only the options drawn with faceCorners are marked
 * by correctIndex. Parceling saves the random choices and the colour order, so a recreated object
 * draws the same images.
 */
package org.drasavel.iqtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CubePuzzle implements Parcelable {
    /**
     * This is the one option position whose image comes from faceCorners. Every other position
     * draws from cubeFaces.
     */
    public int correctIndex = 3;
    public int optionsPerRow = 2;
    public int count = 4;
    public int selectedIndex = -1;
    public int points = 2;
    public int penalty = -1;
    public int startIndex = 0;
    public int hintIndex = 0;
    /**
     * Face number k (1 to 6) is painted colors[k - 1], so only the first six entries are ever
     * drawn. The constructor passes this array to TestUtil.shuffle.
     */
    public String[] colors = {"#FF000000", "#FF006FFF", "#FF808080",
            "#FFFF0000", "#FF008F00", "#FFFFFF00", "#FFFFA500", "#FFFFFFF0"};
    /**
     * Holds one table index per option: a faceCorners index at correctIndex and a cubeFaces index
     * everywhere else.
     */
    public int permutation[];
    /**
     * Each layout is a 3 by 5 grid read row by row. A 0 leaves the cell empty, and 1 to 6 is a
     * face number coloured through colors.
     */
    public int[][] boardLayouts = {
            {0, 1, 0, 0, 0,
             2, 3, 4, 5, 0,
             0, 6, 0, 0, 0},
            {0, 0, 3, 0, 0,
             2, 6, 4, 1, 0,
             0, 0, 0, 5, 0},
            {0, 0, 1, 0, 0,
             3, 4, 5, 2, 0,
             6, 0, 0, 0, 0},
            {1, 0, 0, 0, 0,
             2, 3, 4, 5, 0,
             6, 0, 0, 0, 0},
            {0, 0, 1, 0, 0,
             2, 3, 4, 0, 0,
             0, 0, 6, 5, 0},
            {0, 1, 0, 0, 0,
             2, 3, 4, 0, 0,
             0, 0, 6, 5, 0},
            {5, 1, 0, 0, 0,
             0, 2, 3, 0, 0,
             0, 0, 6, 4, 0},
            {5, 1, 0, 0, 0,
             0, 2, 3, 4, 0,
             0, 0, 0, 6, 0},
            {0, 1, 0, 0, 0,
             3, 4, 5, 2, 0,
             0, 0, 6, 0, 0},
            {0, 0, 0, 1, 0,
             3, 4, 5, 2, 0,
             6, 0, 0, 0, 0},
            {0, 0, 3, 1, 5,
             2, 6, 4, 0, 0,
             0, 0, 0, 0, 0}
    };
    /**
     * Holds 24 triples of face numbers that drawCube paints as the top, right and left faces.
     */
    public int[][] faceCorners = {
            {4, 6, 3}, {4, 5, 6}, {4, 1, 5}, {4, 3, 1},
            {5, 6, 4}, {5, 2, 6}, {5, 1, 2}, {5, 4, 1},
            {2, 3, 6}, {2, 1, 3}, {2, 5, 1}, {2, 6, 5},
            {3, 4, 6}, {3, 1, 4}, {3, 2, 1}, {3, 6, 2},
            {1, 3, 2}, {1, 4, 3}, {1, 5, 4}, {1, 2, 5},
            {6, 4, 5}, {6, 3, 4}, {6, 2, 3}, {6, 5, 2}};
    /**
     * Holds 72 triples in the same top, right, left order, used for all options except
     * correctIndex.
     */
    public int[][] cubeFaces = {
            {1, 2, 4}, {1, 2, 6}, {1, 3, 5}, {1, 3, 6}, {1, 4, 2}, {1, 4, 6}, {1, 5, 3},
            {1, 5, 6}, {1, 6, 2}, {1, 6, 3}, {1, 6, 4}, {1, 6, 5}, {2, 1, 4}, {2, 1, 6},
            {2, 3, 4}, {2, 3, 5}, {2, 4, 1}, {2, 4, 3}, {2, 4, 5}, {2, 4, 6}, {2, 5, 3},
            {2, 5, 4}, {2, 6, 1}, {2, 6, 4}, {3, 1, 5}, {3, 1, 6}, {3, 2, 4}, {3, 2, 5},
            {3, 4, 2}, {3, 4, 5}, {3, 5, 1}, {3, 5, 2}, {3, 5, 4}, {3, 5, 6}, {3, 6, 1},
            {3, 6, 5}, {4, 1, 2}, {4, 1, 6}, {4, 2, 1}, {4, 2, 3}, {4, 2, 5}, {4, 2, 6},
            {4, 3, 2}, {4, 3, 5}, {4, 5, 2}, {4, 5, 3}, {4, 6, 1}, {4, 6, 2}, {5, 1, 3},
            {5, 1, 6}, {5, 2, 3}, {5, 2, 4}, {5, 3, 1}, {5, 3, 2}, {5, 3, 4}, {5, 3, 6},
            {5, 4, 2}, {5, 4, 3}, {5, 6, 1}, {5, 6, 3}, {6, 1, 2}, {6, 1, 3}, {6, 1, 4},
            {6, 1, 5}, {6, 2, 1}, {6, 2, 4}, {6, 3, 1}, {6, 3, 5}, {6, 4, 1}, {6, 4, 2},
            {6, 5, 1}, {6, 5, 3}
    };

    public static String htmlFile = "spt3_cube.html";
    public static int testSeconds = 120;

    CubePuzzle() {
        permutation = new int[count];
        correctIndex = TestUtil.randomInRange(0, count-1);
        int[] p = TestUtil.intRange(0, cubeFaces.length - 1);
        TestUtil.shuffle(p);
        TestUtil.shuffle(colors);
        // Copying the first count entries of a shuffled 0 to 71 range gives distinct cubeFaces
        // indexes, for example 17, 40, 3, 65.
        System.arraycopy(p, 0, permutation, 0, count);

        // The correct slot is replaced with a faceCorners index. With correctIndex 2 and a draw of
        // 11, the example becomes 17, 40, 11, 65, and option 2 shows faceCorners[11] = {2, 6, 5}.
        permutation[correctIndex] = TestUtil.randomInRange(0, faceCorners.length - 1);
        startIndex = TestUtil.randomInRange(0, boardLayouts.length - 1);
    }

    private Bitmap drawCube(int[] ids, String[] faceColors) {
        int sz = 300;
        Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Alpha 0 leaves the 300 by 300 bitmap transparent around the cube.
        canvas.drawARGB(0, 0xff, 0xff, 0xff);
        Paint fillPaint = new Paint();
        Paint sketchPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        sketchPaint.setStyle(Paint.Style.STROKE);
        sketchPaint.setColor(Color.BLACK);
        sketchPaint.setStrokeWidth(6);

        int topY = 30;
        int midY = 90;
        int botY = 270;
        int midX = 150;
        int sideL = 60;
        // 60 times the square root of 3 rounds to 104, so the cube spans x from 46 to 254 and y
        // from 30 to 270.
        int sideH = (int) Math.round(sideL * Math.sqrt(3));

        // top face
        Path p = new Path();
        // ids[0] colours the top rhombus with corners (150,30), (254,90), (150,150) and (46,90).
        // ids[1] colours the right face below it and ids[2] the mirrored left face.
        fillPaint.setColor(Color.parseColor(faceColors[ids[0] - 1]));
        p.reset();
        p.moveTo(midX, topY);
        p.lineTo(midX + sideH, midY);
        p.lineTo(midX, midY + 60);
        p.lineTo(midX - sideH, midY);
        p.close();
        // The outline is drawn before the fill, so the fill covers the inner half of each 6-pixel
        // line.
        canvas.drawPath(p, sketchPaint);
        canvas.drawPath(p, fillPaint);

        // right face
        fillPaint.setColor(Color.parseColor(faceColors[ids[1] - 1]));
        p.reset();
        p.moveTo(midX, midY + 60);
        p.lineTo(midX + sideH, midY);
        p.lineTo(midX + sideH, botY - 60);
        p.lineTo(midX, botY);
        p.close();
        canvas.drawPath(p, sketchPaint);
        canvas.drawPath(p, fillPaint);

        // left face
        fillPaint.setColor(Color.parseColor(faceColors[ids[2] - 1]));
        p.reset();
        p.moveTo(midX, midY + 60);
        p.lineTo(midX, botY);
        p.lineTo(midX - sideH, botY - 60);
        p.lineTo(midX - sideH, midY);
        p.close();
        canvas.drawPath(p, sketchPaint);
        canvas.drawPath(p, fillPaint);

        return bmp;
    }

    private Bitmap drawGridBoard(int[] layout, String[] faceColors) {
        int sq = 100;
        int brd = 10;
        // The bitmap is 600 by 320. Five 100-pixel columns offset by 10 end at x = 510, and three
        // rows end at y = 310.
        Bitmap bmp = Bitmap.createBitmap(sq * 6, sq * 3 + 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawARGB(0, 0xff, 0xff, 0xff);
        Paint fillPaint = new Paint();
        Paint sketchPaint = new Paint();

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                int idx = layout[i * 5 + j];
                if (idx > 0) {
                    // Cell (i, j) covers x from j*100+10 to (j+1)*100+10. For column 4 that is 410
                    // to 510.
                    RectF r = new RectF(j * sq + brd, i * sq + brd, (j + 1) * sq + brd, (i + 1) * sq + brd);
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setColor(Color.parseColor(faceColors[idx - 1]));
                    sketchPaint.setStyle(Paint.Style.STROKE);
                    sketchPaint.setColor(Color.BLACK);
                    sketchPaint.setStrokeWidth(3);
                    canvas.drawRect(r, fillPaint);
                    canvas.drawRect(r, sketchPaint);
                }
            }
        }

        return bmp;
    }

    public Bitmap renderFace(int idx) {
        return drawCube(faceCorners[idx], colors);
    }

    public Bitmap[] renderAllFaces() {
        Bitmap[] bmps = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            // This matches how the constructor filled permutation, so each index is looked up in
            // the table it was drawn for.
            if (i == correctIndex) {
                bmps[i] = renderFace(permutation[i]);
            } else {
                bmps[i] = renderCorner(permutation[i]);
            }
        }
        return bmps;
    }

    public Bitmap renderStartBoard() {
        return renderBoardAt(startIndex);
    }

    public Bitmap renderCorner(int idx) {
        return drawCube(cubeFaces[idx], colors);
    }

    public Bitmap renderBoardAt(int idx) {
        return drawGridBoard(boardLayouts[idx], colors);
    }

    public static final Parcelable.Creator<CubePuzzle> CREATOR
            = new Parcelable.Creator<CubePuzzle>() {
        @Override
        public CubePuzzle createFromParcel(Parcel in) {
            // The constructor's random choices are overwritten below. The three tables are not
            // parceled because every instance starts with the same ones.
            CubePuzzle p = new CubePuzzle();
            // This must be done in the same order as written in writeToParcel().
            p.correctIndex = in.readInt();
            p.optionsPerRow = in.readInt();
            p.count = in.readInt();
            p.startIndex = in.readInt();
            p.hintIndex = in.readInt();
            p.selectedIndex = in.readInt();
            p.points = in.readInt();
            p.penalty = in.readInt();
            p.permutation = in.createIntArray();
            // Restoring the shuffled colors keeps each face number's colour as it was, instead of
            // the new order this constructor call produced.
            p.colors = in.createStringArray();
            return p;
        }

        @Override
        public CubePuzzle[] newArray(int size) {
            return new CubePuzzle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This must be done in the same order as in createFromParcel().
        out.writeInt(correctIndex);
        out.writeInt(optionsPerRow);
        out.writeInt(count);
        out.writeInt(startIndex);
        out.writeInt(hintIndex);
        out.writeInt(selectedIndex);
        out.writeInt(points);
        out.writeInt(penalty);
        out.writeIntArray(permutation);
        out.writeStringArray(colors);
    }
}
