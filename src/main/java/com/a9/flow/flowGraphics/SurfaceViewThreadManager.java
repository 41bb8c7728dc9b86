/*
 * Runs one background drawing thread per integer id and repaints that id's registered surfaces
 * onto their holders' canvases. registerSurfaceCreated collects surfaces under an id and starts
 * the thread only once the expected total has arrived. notifyDirty wakes the thread to draw again.
 * unregisterSurface removes the id and stops its thread. A process-wide singleton holds the id
 * map, so every caller shares the same threads. Each DrawingThread keeps its surface list and
 * dirty flag under its own lock, which both the drawing loop and the public calls take.
 */
package com.a9.flow.flowGraphics;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.a9.flow.logging.FlowLog;

import java.util.ArrayList;
import java.util.List;

public class SurfaceViewThreadManager {

    // ========== Private Classes ================
    
    private static class DrawingThread {
        private Thread m_drawingThread = null;
        /**
         * Monitor that guards m_surfaces and m_dirty, and that the drawing loop waits on until
         * redraw notifies it.
         */
        private Object m_drawingLock = new Object();
        /**
         * Volatile so that stopThread's write is seen by the drawing loop's check without taking
         * the lock.
         */
        private volatile boolean m_isRunning = false;
        
        /**
         * Set by redraw and cleared after a successful draw; the loop sleeps while it is false.
         */
        private boolean m_dirty = false;
    
        private List<MySurfaceView> m_surfaces = new ArrayList<MySurfaceView>();
        
        /**
         * Takes the drawing lock so a surface is never appended while the loop is iterating the
         * list.
         */
        public void addSurface(MySurfaceView a_surface) {
            synchronized (m_drawingLock) {
                if (!m_surfaces.add(a_surface)) {
                    FlowLog.w(SurfaceViewThreadManager.TAG, "Surface could not be registered.");
                }
            }
        }
        
        /**
         * Marks work pending and wakes the waiting loop; stopThread also calls it so a sleeping
         * loop can see m_isRunning is false and exit.
         */
        public void redraw() {
            synchronized(m_drawingLock) {
                m_dirty = true;
                m_drawingLock.notify();
            }
        }
        
        public int getSurfacesCount() {
            synchronized (m_surfaces) {
                return m_surfaces.size();
            }
        }
        
        /**
         * Calling this again while the thread exists only sets m_isRunning; the null check keeps
         * it to one thread per instance.
         */
        public void startThread() {
            m_isRunning = true;
            if (m_drawingThread == null) {
                m_drawingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
            
                        while (m_isRunning) {
                            synchronized (m_drawingLock) {
                                for (MySurfaceView surface : m_surfaces) {
                                    SurfaceHolder holder = surface.getHolder();
            
                                    // Surfaces that are not dirty, or whose surface is not yet
                                    // valid, are skipped on this pass.
                                    if (surface.isSurfaceDirty() && holder.getSurface().isValid()) {
                                        Canvas canvas = holder.lockCanvas();
                                        if (canvas != null) {
                                            surface.getGraphic().draw(canvas, 0, 0);
                                            holder.unlockCanvasAndPost(canvas);
                                            // Cleared only after a canvas was actually obtained
                                            // and posted.
                                            m_dirty = false;
                                        }
                                    }
                                }
            
                                // Looping on the flag rather than a single wait ignores spurious
                                // wakeups and swallowed interrupts; the lock is released while
                                // waiting.
                                while (!m_dirty) {
                                    try {
                                        m_drawingLock.wait();
                                    } catch (InterruptedException e) {
    
                                    }
                                }
                            }
                        }
                        
                    } // End run
                }, TAG + " Drawing Thread");
                m_drawingThread.start();
                FlowLog.i(TAG, "Start TextMap drawing thread");
            }
        }
        
        /**
         * Clears the surfaces before waking the loop, so a final pass draws nothing, then waits
         * for the thread to end.
         */
        public void stopThread() {
            synchronized (m_drawingLock) {
                m_surfaces.clear();
            }
            m_isRunning = false;
            
            if (m_drawingThread != null) {
                 // Retries the join after an interrupt, so this returns only once the drawing
                 // thread has finished.
                 while (true) {
                     try {
                         FlowLog.i(TAG, "Joining drawing thread");
                         this.redraw(); 
                         m_drawingThread.join();
                         m_drawingThread = null;
                         FlowLog.i(TAG, "Stopped TextMap drawing thread");
                         break;
                     } catch (InterruptedException ie) {
                         FlowLog.w(TAG,  ie.toString());
                     } catch (Exception e) {
                         FlowLog.e(TAG, e.toString());
                     }
                 }
            } // End m_drawingThread != null
        }
    }
    
    // ========== Private Members ================

    private static SurfaceViewThreadManager s_instance = null;
    private static final String TAG = SurfaceViewThreadManager.class.getSimpleName();
    
    /**
     * Keyed by the caller's id; each entry is created on first registration and removed on
     * unregister.
     */
    private SparseArray<DrawingThread> m_threadMap = new SparseArray<DrawingThread>(2);
        
    // ========== Public Methods ================

    private SurfaceViewThreadManager() {}
    
    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized SurfaceViewThreadManager getInstance() {
        if (s_instance == null) {
            s_instance = new SurfaceViewThreadManager();
        }
        return s_instance;
    }
    
    /**
     * Register the surface in the thread map. If this surface is the last
     * one necessary, start the drawing thread.
     * @param a_id
     * @param a_totalSurfaces - The total number of surface allocated for this a_id
     * @param a_surface
     */
    public void registerSurfaceCreated(int a_id, int a_totalSurfaces, MySurfaceView a_surface) {
        synchronized (m_threadMap) {
            FlowLog.i(TAG, "Registering surface for id " + a_id);
            DrawingThread drawingThread = m_threadMap.get(a_id);
            if (drawingThread == null) {
                drawingThread = new DrawingThread();
                m_threadMap.put(a_id, drawingThread);
            }
            
            drawingThread.addSurface(a_surface);
            FlowLog.i(TAG, "Registered " + drawingThread.getSurfacesCount() + " out of " + a_totalSurfaces);
            // With a_totalSurfaces of 3, the first two calls only add; the third makes the count 3
            // and starts the thread. A fourth gives 4, so no further start happens.
            if (drawingThread.getSurfacesCount() == a_totalSurfaces) {
                drawingThread.startThread();
            }
        }
    }
    
    /**
     * The id is removed under the map lock, but the blocking join runs after that lock is
     * released, so other ids can still register or notify meanwhile.
     */
    public void unregisterSurface(int a_id) {
        DrawingThread drawingThread = null;
        synchronized (m_threadMap) {
            FlowLog.i(TAG, "Unregistering drawing thread for id " + a_id);
            drawingThread = m_threadMap.get(a_id, null);
            if (drawingThread != null) {
                m_threadMap.remove(a_id);
            } else {
                return;
            }
        }
        
        FlowLog.i(TAG, "Attempting to stop drawing thread for id " + a_id);
        drawingThread.stopThread();
    }
    
    /**
     * Unknown ids are ignored, so notifying before registration or after unregistering does
     * nothing.
     */
    public void notifyDirty(int a_id) {
        synchronized (m_threadMap) {
            DrawingThread drawingThread = m_threadMap.get(a_id, null);
            
            if (drawingThread != null) {
                drawingThread.redraw();
            }
        }
    }
}
