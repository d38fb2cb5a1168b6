// Stand-in for the TouchVG vector drawing library: a plain Canvas view that draws freehand strokes with the
// pen colour ("splines" command) or removes touched strokes ("erase"), keeps the command, colour and
// shapes, saves/loads them as a text .vg file (one stroke a line: colour width x,y x,y ...) and gives a
// snapshot bitmap of the view.
package rhcad.touchvg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewFactory {

    public static IViewHelper createHelper() {
        return new GraphHelper();
    }

    private static class Stroke {
        final int color;
        final float width;
        final List<float[]> points = new ArrayList<float[]>();

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    /** The helper; public so that a test can read zoomEnabled and undoPath. */
    public static class GraphHelper implements IViewHelper {
        private final List<Stroke> shapes = new ArrayList<Stroke>();
        private GraphView view;
        private String command = "splines";
        private int lineColor = Color.BLACK;
        private Drawable background;
        public boolean zoomEnabled = true;
        public String undoPath;

        @Override
        public void createSurfaceView(Context context, ViewGroup container, Bundle savedState) {
            close();
            // A plain View drawn in onDraw, not TouchVG's surface view; savedState is ignored, so
            // no shapes come back from it.
            view = new GraphView(context, this);
            if (background != null) {
                view.setBackground(background);
            }
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public View coreView() {
            return view;
        }

        @Override
        public IGraphView getGraphView() {
            return view;
        }

        @Override
        public void setCommand(String command) {
            this.command = command;
        }

        @Override
        public void setZoomEnabled(boolean enabled) {
            // Only stored here; this view never zooms or pans, while TouchVG's view can zoom when
            // this is on.
            zoomEnabled = enabled;
        }

        @Override
        public void setLineColor(int argb) {
            lineColor = argb;
        }

        @Override
        public int getLineColor() {
            return lineColor;
        }

        @Override
        public void setBackgroundDrawable(Drawable drawable) {
            background = drawable;
            if (view != null) {
                view.setBackground(drawable);
            }
        }

        @Override
        public boolean startUndoRecord(String path) {
            // Only keeps the path and reports success; no undo steps are written, while TouchVG
            // records undo data under that path.
            undoPath = path;
            return true;
        }

        @Override
        public void clearShapes() {
            synchronized (shapes) {
                shapes.clear();
            }
            if (view != null) {
                view.invalidate();
            }
        }

        @Override
        public void eraseView() {
            clearShapes();
        }

        @Override
        public String getContent() {
            StringBuilder sb = new StringBuilder();
            synchronized (shapes) {
                for (Stroke s : shapes) {
                    sb.append(s.color).append(' ').append(s.width);
                    for (float[] p : s.points) {
                        sb.append(' ').append(p[0]).append(',').append(p[1]);
                    }
                    sb.append('\n');
                }
            }
            return sb.toString();
        }

        @Override
        public boolean saveToFile(String path) {
            if (view == null) {
                return false;
            }
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(getContent().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean loadFromFile(String path) {
            List<Stroke> loaded = new ArrayList<Stroke>();
            try {
                InputStream in = new FileInputStream(path);
                byte[] data;
                try {
                    data = new byte[(int) new File(path).length()];
                    int off = 0, n;
                    while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                        off += n;
                    }
                } finally {
                    in.close();
                }
                for (String line : new String(data, "UTF-8").split("\n")) {
                    String[] f = line.trim().split(" ");
                    if (f.length < 2) {
                        continue;
                    }
                    Stroke s = new Stroke(Integer.parseInt(f[0]), Float.parseFloat(f[1]));
                    for (int i = 2; i < f.length; i++) {
                        String[] xy = f[i].split(",");
                        s.points.add(new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
                    }
                    loaded.add(s);
                }
            } catch (IOException e) {
                return false;
            } catch (RuntimeException e) {
                return false;
            }
            synchronized (shapes) {
                shapes.clear();
                shapes.addAll(loaded);
            }
            if (view != null) {
                view.invalidate();
            }
            return true;
        }

        @Override
        public Bitmap snapshot() {
            return snapshot(false);
        }

        @Override
        public Bitmap snapshot(boolean transparent) {
            if (view == null) {
                return null;
            }
            Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            if (!transparent) {
                if (view.getBackground() != null) {
                    view.getBackground().setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                    view.getBackground().draw(canvas);
                } else {
                    canvas.drawColor(Color.WHITE);
                }
            }
            drawShapes(canvas);
            return bmp;
        }

        @Override
        public void close() {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
            synchronized (shapes) {
                shapes.clear();
            }
        }

        @Override
        public void onDestroy() {
            close();
            background = null;
        }

        void drawShapes(Canvas canvas) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            synchronized (shapes) {
                for (Stroke s : shapes) {
                    paint.setColor(s.color);
                    paint.setStrokeWidth(s.width);
                    Path path = new Path();
                    for (int i = 0; i < s.points.size(); i++) {
                        float[] p = s.points.get(i);
                        if (i == 0) {
                            path.moveTo(p[0], p[1]);
                            path.lineTo(p[0] + 0.1f, p[1]);
                        } else {
                            path.lineTo(p[0], p[1]);
                        }
                    }
                    canvas.drawPath(path, paint);
                }
            }
        }

        /** Handles a touch for the current command; returns true when the shapes changed. */
        boolean touch(MotionEvent e, float density) {
            if ("erase".equals(command)) {
                float r = 16 * density;
                boolean removed = false;
                synchronized (shapes) {
                    for (Iterator<Stroke> it = shapes.iterator(); it.hasNext(); ) {
                        for (float[] p : it.next().points) {
                            if (Math.abs(p[0] - e.getX()) < r && Math.abs(p[1] - e.getY()) < r) {
                                it.remove();
                                removed = true;
                                break;
                            }
                        }
                    }
                }
                return removed;
            }
            // Any command other than "erase" and "splines" leaves the shapes unchanged here, while
            // TouchVG has further shape commands such as lines, rectangles and selection.
            if (!"splines".equals(command)) {
                return false;
            }
            synchronized (shapes) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    shapes.add(new Stroke(lineColor, 3 * density));
                }
                if (shapes.isEmpty()) {
                    return false;
                }
                Stroke s = shapes.get(shapes.size() - 1);
                for (int i = 0; i < e.getHistorySize(); i++) {
                    s.points.add(new float[]{e.getHistoricalX(i), e.getHistoricalY(i)});
                }
                s.points.add(new float[]{e.getX(), e.getY()});
            }
            return true;
        }
    }

    private static class GraphView extends View implements IGraphView {
        private final GraphHelper helper;
        private OnContentChangedListener listener;
        private boolean changed;

        GraphView(Context context, GraphHelper helper) {
            super(context);
            this.helper = helper;
        }

        @Override
        public void setOnContentChangedListener(OnContentChangedListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            helper.drawShapes(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (helper.touch(event, getResources().getDisplayMetrics().density)) {
                changed = true;
                invalidate();
            }
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && changed) {
                changed = false;
                if (listener != null) {
                    listener.onContentChanged(this);
                }
            }
            return true;
        }
    }
}
