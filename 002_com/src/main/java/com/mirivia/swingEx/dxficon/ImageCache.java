package com.mirivia.swingEx.dxficon;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfException;
import com.mirivia.dxf.DxfFile;
import com.mirivia.dxf.DxfIcon;
import com.mirivia.dxf.DxfImage;
import com.mirivia.dxf.DxfShapeBuilder;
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
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

/**
 * Cache di immagini, intese come modelli dxf oppure come immagini raster.
 * Le richieste di caricamento vengono accodate ed elaborate da un thread di lavoro,
 * che aggiorna le icone e ridisegna i componenti associati.
 */
public abstract class ImageCache extends Worker {
  private static final ImageIcon wipIcon;
  private static final ImageIcon closeIcon;
  private static MediaTracker tracker = null;
  private final ArrayList<CacheRequest> pendingRequests = new ArrayList<>();
  private final ArrayList<CacheRequest> queuedRequests = new ArrayList<>();
  /**
   * Both caches are static, shared by every instance, and bounded to 300 entries.
   */
  private static final BoundedCache<DxfCacheKey, DxfFile> dxfCache = new BoundedCache<>(300);

  private static final BoundedCache<CacheKey, Image> imageCache = new BoundedCache<>(300);

  /**
   * Set only by startLoader. The static loaders dereference it, so startLoader must run before any
   * of them.
   */
  private static ImageCache instance = null;
  private boolean skipRepaint = false;

  public ImageCache() {
  	super(null);
  }

  static {
    ResourceBundle.getBundle("com.mirivia.utils.Res");
    wipIcon = new ImageIcon(ResourceHandler.Img.IMG_WIP.getUrl());
    closeIcon = new ImageIcon(ResourceHandler.Img.IMG_CLOSE.getUrl());
  }

  /**
   * Crea l'istanza della cache e avvia il thread di lavoro.
   * @param instanceClass classe concreta della cache.
   * @param aHostComponent componente usato per attendere il caricamento delle immagini.
   */
  public static void startLoader(Class<? extends ImageCache> instanceClass, Component aHostComponent) throws InstantiationException, IllegalAccessException {
    // Binds the tracker to the host component, creates the cache through its no-argument
    // constructor, and starts the worker thread. A second call replaces both tracker and instance.
    tracker = new MediaTracker(aHostComponent);
    instance = instanceClass.newInstance();

    instance.start();
  }  

  protected abstract StorageItem findResource(String fileName, String ext);

  /**
   * Placeholder: a white size-by-size square with the work-in-progress icon at its top-left
   * corner.
   */
  private static void drawPlaceholder(BufferedImage bi, int size) {
    Graphics2D g = bi.createGraphics();
    Rectangle rct = new Rectangle(0, 0, size, size);
    g.setBackground(Color.white);
    g.fill(rct);
    g.drawImage(wipIcon.getImage(), 0, 0, wipIcon.getImageObserver());
  }

  private static Image scaleImage(Image img, int wdt, int hgt) {
    int origWidth = img.getWidth(wipIcon.getImageObserver());
    int origHeight = img.getHeight(wipIcon.getImageObserver());
    Image mrImage = null;
    if (wdt == 0)
      throw new IllegalArgumentException("Chiamata per immagine gif con size 0!!!");
    // For a square request, the original's longer side fills the box and the other keeps the
    // ratio. For example, a 100x100 request for a 400x200 image gives 100x50. Non-square requests
    // are used as given.
    if (wdt == hgt)
      // square icon, we'll adjust it keeping ratio
      if (origWidth > origHeight)
        hgt = wdt * origHeight / origWidth;
      else
        wdt = hgt * origWidth / origHeight;
    mrImage = img.getScaledInstance(wdt, hgt, Image.SCALE_SMOOTH);

    // preloading
    tracker.addImage(mrImage, 0);
    // An interrupt ends the wait early and is ignored.
    try { tracker.waitForID(0); } catch (InterruptedException e) { }
    tracker.removeImage(mrImage);

    return mrImage;
  }

  /**
   * Ottiene un'immagine raster contenuta nella sorgente di dati corrente, a cui viene
   * applicato il ridimensionamento indicato. Se l'immagine è già presente nella
   * {@code cache} viene riutilizzata.
   * <p>
   * Il codice {@code fileName} viene usato come indice della cache.
   * 
   * @param fileName nome del file in dati con percorso assoluto e completo.
   * @param wdt larghezza desiderata in pixel.
   * @param hgt altezza desiderata in pixel.
   * @param ext estensione del file.
   * @return l'immagine acquisita, gia scalata.
   */
  private static Image loadScaledImage(String fileName, int wdt, int hgt, String ext) {
    // See if it is in cache, otherwise load it and put it into the cache
    Image img = null, mrImage = null;
    // The cache holds the unscaled original keyed by file name only. Every size shares one entry,
    // and each call rescales it.
    if ((img = imageCache.get(new CacheKey(fileName))) != null)
      mrImage = scaleImage(img, wdt, hgt);
    else {
      img = instance.findResource(fileName, ext).getImage();
      if (img != null) {
        tracker.addImage(img, 0);
        try { tracker.waitForID(0); } catch (InterruptedException e) { }

        // On a load error, nothing is cached and the work-in-progress image is returned. A null
        // image returns it too.
        if (tracker.isErrorAny()) {
          tracker.removeImage(img);
          return wipIcon.getImage();
        }

        imageCache.put(new CacheKey(fileName), img);

        mrImage= scaleImage(img, wdt, hgt);
      } else
        return wipIcon.getImage();
    }

    return mrImage;
  }

  public static DxfFile loadDxf(String fileName) throws DxfException, StorageException {
    return loadDxfAt(fileName, (RealPoint)null);
  }

  /**
   * The cache key is name plus position. A null position caches the file as read; a position
   * caches a new file with the original inserted at that point.
   */
  private static DxfFile loadDxfAt(String fileName, RealPoint posLocation) throws DxfException, StorageException {
    // See if it is in cache, otherwise load it and put it into the cache
    DxfFile file = null, root = null;
    // A hit returns the very DxfFile object held in the cache.
    if ((root = dxfCache.get(new DxfCacheKey(fileName, posLocation))) != null) return root;
    try (InputStream dxfStream = instance.findResource(fileName, ".dxf").getInputStream()) {
      file = new DxfFile(dxfStream);
    } catch (IOException ior) {
    }

    if (posLocation != null) {
      DxfFile realfile = new DxfFile();
      realfile.insert(file, null, 0d, posLocation, new RealPoint(0.0, 0.0));
      file = realfile;
    }

    dxfCache.put(new DxfCacheKey(fileName, posLocation), file);

    return file;
  }

  /**
   * Carica da repository interno un tracciato dxf e ne ritorna l'immagine.
   * 
   * @param fileName codice documento del tracciato dxf nella memoria statica, con radice.
   * @param dim dimensione immagine desiderata.
   */
  public static BufferedImage renderDxf(String fileName, Dimension dim) {
    return renderDxfImage(fileName, dim, 0, (RealPoint)null);
  }

  /**
   * Carica da repository interno un tracciato dxf e ne ritorna l'immagine; in caso di
   * errore ritorna un'immagine segnaposto.
   * 
   * @param fileName codice documento del tracciato dxf nella memoria statica, con radice.
   * @param dim dimensione immagine desiderata.
   */
  private static BufferedImage renderDxfImage(String fileName, Dimension dim, double scale, RealPoint pos) {
    BufferedImage bi;
    // An empty name returns null, not a placeholder.
    if (fileName.length() == 0) return null;
    try {
      DxfFile root = loadDxfAt(fileName, (RealPoint)null);
      DxfShapeBuilder dxh = new DxfShapeBuilder();
      dxh.build(root);
      DxfImage image = new DxfImage();
      image.setShapes(dxh.getShapes());
      bi = image.render(dim);
    } catch (Throwable thr) {
      // Any failure while loading or rendering gives a white square placeholder as large as the
      // longer side. For example, 120x80 gives 120x120.
      int size = Math.max(dim.width, dim.height);
      bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
      drawPlaceholder(bi, size);
    }
    return bi;
  }

  /**
   * Returns at once a DxfIcon that the worker fills later, then repaints the component. An empty
   * name returns the shared work-in-progress icon.
   */
  public static ImageIcon dxfIcon(Component aComponent, String fileName, int idx) {
    ImageIcon dxicon = null;
    if (fileName.length() > 0) {
      dxicon = new DxfIcon(aComponent != null ? aComponent.getBackground() : null, idx);
      instance.enqueue(aComponent, (SizedIcon)dxicon, fileName, null, null);
    } else
      dxicon = wipIcon;
    return dxicon;
  }

  /**
   * Loads synchronously on the calling thread. On failure, the placeholder is drawn using aWdt as
   * its side.
   */
  public static BufferedImage loadImage(String fileName, int aWdt, int aHgt, String ext) {
    BufferedImage image = new BufferedImage(aWdt, aHgt, BufferedImage.TYPE_INT_RGB);
    try {
      Image scaledImg = loadScaledImage(fileName, aWdt, aHgt, ext);
      Graphics2D g = image.createGraphics();
      Rectangle rct = new Rectangle(0, 0, aWdt, aHgt);
      g.setBackground(Color.white);
      g.fill(rct);
      g.drawImage(scaledImg, 0, 0, wipIcon.getImageObserver());
    } catch (Throwable thr) {
      drawPlaceholder(image, aWdt);
    }
    return image;
  }

  /**
   * Carica da repository interno una immagine, la ridimensiona e la assegna ad un
   * componente {@code ImageIcon} di cui viene ritornato il riferimento.
   * 
   * @param fileName codice documento dell'immagine elementare nella memoria statica, con radice.
   * @param aWdt larghezza immagine desiderata.
   * @param aHgt altezza immagine desiderata.
   * @param ext estensione logica originaria del file
   */
  public static ImageIcon imageIcon(Component aComponent, String fileName, int aWdt, int aHgt, String ext) {
    ImageIcon dxicon = null;
    if (fileName.length() > 0) {
      Image cached;
      // A cache hit is scaled synchronously. A miss returns an empty icon of the requested size
      // and queues the load.
      if ((cached = imageCache.get(new CacheKey(fileName))) != null)
        dxicon = new ImageIcon(scaleImage(cached, aWdt, aHgt));
      else {
        dxicon = new SizedIcon(aWdt, aHgt);
        instance.enqueue(aComponent, ((SizedIcon)dxicon), fileName, null, ext);
      }
    } else
      dxicon = wipIcon;
    return dxicon;
  }

  @Override
  public final void work() {
    // The head of pendingRequests is only read here. It is removed after it has been processed, so
    // prioritize and cancelFor see it as still pending.
    while (true) {
      try {
        CacheRequest srcSpec = null;
        synchronized (pendingRequests) {
          if (pendingRequests.size() > 0) {
            srcSpec = pendingRequests.get(0);
          }
        }

        if (srcSpec == null) {
          synchronized (pendingRequests) {
            // Waits only when both lists are empty. Otherwise, requests set aside in
            // queuedRequests move back into pendingRequests.
            if (queuedRequests.isEmpty())
              pendingRequests.wait(); // this and only this will wait
            pendingRequests.addAll(queuedRequests);
            queuedRequests.clear();
          }
        } else {
          if (srcSpec.ext != null) { // raster
            SizedIcon spi = (SizedIcon) srcSpec.icon;
            try {
              Image image = loadScaledImage(srcSpec.code, spi.getIconWidth(), spi.getIconHeight(), srcSpec.ext);
              spi.setImage(image);
            } catch (Exception rex) {
              spi.setImage(wipIcon.getImage());
            }
          } else {
            DxfIcon spi = (DxfIcon) srcSpec.icon;
            try {
              DxfFile file = loadDxfAt(srcSpec.code, srcSpec.point);
              spi.setFile(file);
            } catch (DxfException dfx) {
              AppUtils.logError(dfx);
              spi.setImage(closeIcon.getImage());
            } catch (Exception dfx) {
              spi.setImage(wipIcon.getImage());
            }
          }

          // If prioritize or cancelFor rebuilt the list during this load, index 0 may now be
          // another request. In that case nothing is removed or repainted, and the head is read
          // again on the next round.
          if (skipRepaint)
            skipRepaint = false;
          else {
            if (srcSpec.component != null)
              srcSpec.component.repaint();
            synchronized (this.pendingRequests) {
              pendingRequests.remove(0);
            }
          }
        }
        skipRepaint = false;
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Moves requests for this component, matched by identity, to the front. All others wait in
   * queuedRequests until pendingRequests empties.
   */
  public static void prioritize(final Component forSpec) {
    synchronized (instance.pendingRequests) {
      instance.skipRepaint = true;
      instance.queuedRequests.addAll(instance.pendingRequests);
      instance.pendingRequests.clear();
      List<CacheRequest> loadAtBegin = instance.queuedRequests.stream().filter(r -> {
        if (forSpec == r.component)
          return true;
        return false;
      }).collect(Collectors.toList());
      instance.pendingRequests.addAll(loadAtBegin);
      instance.queuedRequests.removeAll(loadAtBegin);
      instance.pendingRequests.notify(); // risveglia il thread di lavoro
    }
  }

  /**
   * Any id of spec for requested componets will be excluded from jobs
   */
  public static void cancelFor(Component forSpec) {
    // Drops pending requests for this component, matched by identity. The rest go to
    // queuedRequests and return to the worker once pendingRequests is empty.
    synchronized (instance.pendingRequests) {
      instance.skipRepaint = true;
      instance.pendingRequests.removeIf(r -> {
        if (forSpec == r.component)
          return true;
        return false;
      });
      instance.queuedRequests.addAll(instance.pendingRequests);
      instance.pendingRequests.clear();
      instance.pendingRequests.notify(); // risveglia il thread di lavoro
    }
  }

  /**
   * Appends to the end of pendingRequests and wakes the worker if it is waiting.
   */
  private void enqueue(Component aComponent, SizedIcon aSizedIcon, String aFileName, RealPoint aPosition, String ext) {
    synchronized (pendingRequests) {
      pendingRequests.add(new CacheRequest(aComponent, aSizedIcon, aFileName, aPosition, ext));
      pendingRequests.notify();
    }
  }
}
