/*
 * Loads raster images and dxf drawings, either at once on the caller's thread or in the
 * background, and keeps loaded results in two static caches of capacity 300. The icon methods
 * return a placeholder icon at once and append an ImageRequest to queue; the work() loop of the
 * instance set by launch takes requests from the head, fills the icon and repaints the requesting
 * component. launch must run before any other static method, because it creates the shared
 * MediaTracker used to wait for images and the instance that supplies openResource and owns the
 * queue. Every access to queue and pendingQueue is synchronized on queue.
 */
package com.mirivia.swingEx.d;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfException;
import com.mirivia.dxf.DxfFile;
import com.mirivia.dxf.DxfIcon;
import com.mirivia.dxf.DxfImage;
import com.mirivia.dxf.DxfPathConverter;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.Worker;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.BoundedCache;
import com.mirivia.utils.ResourceHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * carica in background immagini e disegni dxf, tenendoli in cache
 */
public abstract class ImageLoader extends Worker
{
    /**
     * Placeholder returned for empty codes and used as the fallback picture on failures; its image
     * observer is also what sizes and draws images here.
     */
    private static final ImageIcon loadingIcon;
    private static final ImageIcon errorIcon;
    
    static
    {	ResourceBundle.getBundle("com.mirivia.utils.Res");
        loadingIcon = new ImageIcon(ResourceHandler.Img.IMG_WIP.getUrl());
        errorIcon = new ImageIcon(ResourceHandler.Img.IMG_CLOSE.getUrl());
    }
    /**
     * Shared by every load and scale and set only by launch; until then scaleImage and loadImage
     * would fail with a NullPointerException.
     */
    private static MediaTracker tracker = null;

    /**
     * The request at the head stays in the list while it is processed and is removed only
     * afterwards.
     */
    private final ArrayList<ImageRequest> queue = new ArrayList<>();
    /**
     * Merged into queue by the worker when it finds queue empty.
     */
    private final ArrayList<ImageRequest> pendingQueue = new ArrayList<>();

    private boolean busy = false;
    /**
     * Both caches are static, so all loaders share them; dxf entries are keyed by code and origin,
     * image entries by code only.
     */
    private static final BoundedCache<FileKey, DxfFile> fileCache =
        new BoundedCache<>(300);
    private static final BoundedCache<ImageKey, Image> imageCache =
        new BoundedCache<>(300);
    /**
     * Static methods delegate openResource and enqueue to this object.
     */
    private static ImageLoader instance = null;

    /**
     * Subclass hook that returns the storage item for a code; loadDxf always passes ".dxf", and
     * loadImage passes the caller's extension.
     */
    protected abstract StorageItem openResource(String url, String ext);

    public ImageLoader()
    {	
        super(null);
    }

    /**
     * The subclass is built with Class.newInstance, so it needs an accessible no-argument
     * constructor; the MediaTracker is bound to component c.
     */
    public static void launch(Class<? extends ImageLoader> cl, Component c)
        throws InstantiationException, IllegalAccessException
    {	tracker = new MediaTracker(c);
        instance = cl.newInstance();
        instance.start();
    }

    /**
     * Fallback picture: a white size-by-size square with the loading icon drawn at its top-left
     * corner.
     */
    private static void paintBackground(BufferedImage img, int size)
    {	Graphics2D g = img.createGraphics();
        Rectangle rect = new Rectangle(0,0,size,size);
        g.setBackground(Color.white);
        g.fill(rect);
        g.drawImage(loadingIcon.getImage(), 0, 0, loadingIcon.getImageObserver());
    }

    /**
     * A square request fits the image inside the square and keeps its proportions. For example, a
     * 200x100 image asked at 64x64 has w > h, so height = 64*100/200 = 32 and the result is 64x32.
     * A request that is not square stretches the image to exactly width by height. The call blocks
     * until the scaled image is ready.
     */
    private static Image scaleImage(Image image, int width, int height)
    {
        int w = image.getWidth(loadingIcon.getImageObserver());
        int h = image.getHeight(loadingIcon.getImageObserver());
        if (width == 0)
            throw(new IllegalArgumentException("Chiamata per immagine gif con size 0!!!"));
        if (width == height)		//	richiesta quadrata: mantiene le proporzioni
        {	if (w> h)
                height = width*h/w;
            else
                width = height*w/h;
        }
        Image scaledImg = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        // Adding, waiting on and removing ID 0 makes the returned image fully loaded; an interrupt
        // only ends the wait early.
        tracker.addImage(scaledImg, 0);
        try
        {	tracker.waitForID(0);
        }
        catch (InterruptedException e)
        {
        }
        tracker.removeImage(scaledImg, 0);
        return(scaledImg);
    }

    /**
     * The cache holds the unscaled original, so every call rescales it to the requested size. On a
     * cache miss the resource is opened and waited on. If the tracker reports an error, or the
     * item has no image, the loading icon is returned unscaled and nothing is cached.
     */
    private static Image loadImage(String code, int width, int height, String extension)
    {	Image img;
        //  controllo se l'imagine è già nella cache: in tal caso ritorno quella
        //  altrimenti la carico da file e la memorizzo
        if ((img = imageCache.get(new ImageKey(code))) != null)
            img = scaleImage(img, width, height);
        //  la memorizza nella cache e poi la ridimensiona
        else
        {	StorageItem f = instance.openResource(code,extension);		
            if ((img = f.getImage()) != null)	
            {	tracker.addImage(img, 0);
                try
                {	tracker.waitForID(0);
                }
                catch (InterruptedException e)
                {
                }
                // isErrorAny looks at every image in the tracker, not only this one.
                if (tracker.isErrorAny())
                {
                    tracker.removeImage(img);
                    img = loadingIcon.getImage();
                }
                else
                {	imageCache.put(new ImageKey(code), img);
                    tracker.removeImage(img, 0);
                    img = scaleImage(img, width, height);
                }
            }
            else
                img = loadingIcon.getImage();
        }
        return(img);
    }

    /**
     * Because the origin is part of the key, one code used with two origins is read and cached
     * twice.
     */
    private static DxfFile loadDxf(String code, RealPoint origin)
        throws DxfException, StorageException
    {	DxfFile file = null;		
        if ((file = fileCache.get(new FileKey(code, origin))) == null)
        {	try (InputStream s = instance.openResource(code, ".dxf").getInputStream();)
            {	file = new DxfFile(s);
            }
            catch (IOException e)
            {
            }
            //	se l'origine è non nulla ne fa il "proprio" del file
            if (origin != null)
            {	DxfFile f =  new DxfFile();
                f.insertFileAsBlock(file, null, 0.0, origin, new RealPoint(0.0,0.0));
                file = f;
            }
            // For a non-null origin the cached value is the wrapped file, so a later hit skips
            // both reading and wrapping.
            fileCache.put(new FileKey(code, origin), file);
        }
        return(file);
    }

    /** carica un disegno dxf (dalla cache se c'è) */
    public static DxfFile loadDxf(String code)
        throws DxfException, StorageException
    {	return(loadDxf(code, null));
    }

    /** porta in testa alla coda le richieste del componente indicato */
    public static void prioritize(Component c)
    {	synchronized(instance.queue)
        {	//	la prima richiesta può essere in lavorazione: resta al suo posto
            if (instance.queue.size() > 2)
            {	java.util.List<ImageRequest> rest = instance.queue.subList(1, instance.queue.size());
                ArrayList<ImageRequest> first = new ArrayList<>(), others = new ArrayList<>();
                // Components are compared by identity, not with equals.
                for (ImageRequest rq : rest)
                    (rq.component == c ? first : others).add(rq);
                rest.clear();
                rest.addAll(first);
                rest.addAll(others);
            }
            // Wakes the worker if it is waiting; otherwise it has no effect.
            instance.queue.notify();
        }
    }

    public static BufferedImage renderImage(String code, Dimension size)
    {
        return(renderImage(code, size, 0, null));
    }

    /**
     * Synchronous render: an empty code gives null. The drawing comes from the cache with a null
     * origin and is wrapped for origin on every call, so the wrapped copy is not cached here. Any
     * Throwable yields the square loading placeholder.
     */
    public static BufferedImage renderImage(String code, Dimension size,
        double rot, RealPoint origin)
    {	BufferedImage img = null;

        if (code.length() == 0)
            return(null);
        try
        {	DxfFile f = loadDxf(code, null);
            if (null != origin)
            {	DxfFile ff = new DxfFile();
                ff.insertFileAsBlock(f, null, 0.0, origin, new RealPoint(0.0,0.0));
                f = ff;
            }
            // The visitor turns the drawing into shapes, and DxfImage draws those shapes at the
            // requested size.
            DxfPathConverter conv = new DxfPathConverter();
            conv.visit(f);
            DxfImage dxImg = new DxfImage();
            dxImg.setDrawable(conv.getShapes());
            img = dxImg.render(size);
        }
        catch (Throwable e)
        {	int s = Math.max(size.width, size.height);
            img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
            paintBackground(img, s);
        }
        return(img);
    }

    public static ImageIcon dxfIcon(Component comp, String code, int size)
    {
        return(dxfIcon(comp, code, size, null));
    }

    /**
     * For a non-empty code a new DxfIcon is returned at once with the component's background
     * colour, or null when there is no component. The null extension routes the request to the dxf
     * branch of work(). An empty code returns the shared loadingIcon and queues nothing.
     */
    public static ImageIcon dxfIcon(Component comp, String code, int size, RealPoint origin)
    {
        if (code.length() > 0)
        {	DxfIcon icon = new DxfIcon(comp != null ? comp.getBackground() : null, size);
            // enqueue takes a SizedIcon, so DxfIcon must be a SizedIcon subtype.
            instance.enqueue(comp, icon, code, origin, null);
            return(icon);
        }
        return(loadingIcon);
    }

    /**
     * The canvas is always width by height. A square request keeps the image's proportions, so the
     * area outside the drawn image stays white. If anything throws, a width-by-width placeholder
     * is painted instead.
     */
    public static BufferedImage renderScaledImage(String code, int width, int height, String extension)
    {	BufferedImage img;

        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        try
        {	Image image = loadImage(code, width, height, extension);
            Graphics2D g = img.createGraphics();
            Rectangle rect = new Rectangle(0,0,width,height);
            g.setBackground(Color.white);
            g.fill(rect);
            g.drawImage(image, 0, 0, loadingIcon.getImageObserver());
        }
        catch (Throwable e)
        {	paintBackground(img, width);
        }
        return(img);
    }
    /**
***********************************************************************************
*	ritorna l'icona associata all'immagine del disegno specificato, caricata
*	in background se non è già nella cache
****/
    public static ImageIcon sizedIcon(Component comp, String code, int width, int height, String extension)
    {	ImageIcon icon;
        if (code.length() > 0)
        {	Image img;
            if ((img = imageCache.get(new ImageKey(code))) != null)
                icon = new ImageIcon(scaleImage(img, width, height));
            else
            {	icon = new SizedIcon(width, height);
                instance.enqueue(comp, (SizedIcon)icon, code, null, extension);
            }
        }
        else
            icon = loadingIcon;
        return(icon);
    }

    /**
     * Runs for ever. The head is read under the lock but loaded outside it, so enqueue and
     * prioritize can proceed during slow loads. The outer catch restarts the inner loop, so no
     * Throwable ends the worker.
     */
    @Override
    public final void work()
    {
        ImageRequest rq;

        while (true)
            try
            {	while(true)
                {	synchronized(queue)
                    {	if (queue.size() > 0)
                            rq = queue.get(0);
                        else
                            rq = null;
                    }
                    // A non-null extension means a raster image; null means a dxf drawing.
                    if (rq != null)
                    {	if (rq.ext != null)
                        {	SizedIcon icon = (SizedIcon)rq.icon;
                            try
                            {	icon.setImage(loadImage(rq.code, icon.getIconWidth(), icon.getIconHeight(), rq.ext));
                            }
                            catch (Exception e)
                            {	icon.setImage(loadingIcon.getImage());
                            }
                        }
                        else
                        {	DxfIcon icon = (DxfIcon)rq.icon;
                            try
                            {	icon.loadFile(loadDxf(rq.code, rq.point));
                            }
                            catch (DxfException e)	
                            {	AppUtils.logError(e);
                                icon.setImage(errorIcon.getImage());
                            }
                            catch (Exception e)
                            {	icon.setImage(loadingIcon.getImage());
                            }
                        }
                        // The repaint makes the component show the new image; requests with no
                        // component are allowed.
                        if (rq.component != null)
                            rq.component.repaint();
                        // The request is removed only after processing, which is why prioritize
                        // leaves index 0 in place.
                        synchronized(queue)
                        {	queue.remove(0);
                        }
                    }
                    else
                        synchronized(queue)
                        {	if (queue.isEmpty() && pendingQueue.isEmpty())
                                queue.wait();
                            queue.addAll(pendingQueue);
                            pendingQueue.clear();
                        }
                    busy = false;
                }
            }
            catch (Throwable ex)
            {
            }
    }

    /**
     * Appends and notifies under the same lock the worker waits on, so a waiting worker wakes up
     * for the new request.
     */
    private void enqueue(Component c, SizedIcon icon, String code, RealPoint orig, String ext)
    {	synchronized(queue)
        {	queue.add(new ImageRequest(c, icon, code, orig, ext));
            queue.notify();
        }
    }
}
