/*
 * Adapts the engine to Runnable so the Handler can post and cancel one reusable frame callback.
 */
package com.jalbedor.dojinc.owl.halloween;

class DrawRunnable implements Runnable {
    private final OwlWallpaperService.MyWallpaperEngine engine;

    DrawRunnable(OwlWallpaperService.MyWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.draw();
    }
}
