/*
 * Turns objects into a versioned serialized stream and back, passing bytes through an optional DES
 * cipher and an optional gzip layer, and builds the concrete factory subclass chosen by setup.
 * Writing puts an int version before the object; reading pushes that int onto a static stack while
 * the object deserializes, so readVersion can report it to code running inside readObject. Class
 * names listed in classRemap are resolved to their mapped class while reading. setup must run
 * before create, since create delegates to the static creator it stores.
 */
package com.mirivia.storage;

import com.mirivia.crypto.DesCipher;
import com.mirivia.dbLib.DbConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StorageFactory {
	public enum FactoryType {
		file,db,url;
	}
	
	/**
	 * Version written ahead of every object; setVersion changes it for all later writes.
	 */
	private static int version=1;

	public static StorageFactory create(DesCipher encryptor, boolean compressed, int dbBatchSize, StorageFilter resolver) {
		return creator.create(encryptor, compressed, dbBatchSize, resolver);
	}

	public static void setup(FactoryType factoryType,String name, DbConnection conn) {
		creator =new FactoryCreator(factoryType, name,conn);
	}
	
	private boolean open = true;
	private static FactoryCreator creator; 
	private final DesCipher cipher;
	private final boolean compress;
	StorageFilter defaultFilter;
	// serialized class names that are read back as another class
	private static HashMap<String,Class> classRemap=new HashMap<String,Class>();

	public final boolean isWritable() {
		return open;
	}

	public final void close(boolean reset) {
		// Only clears the writable flag; nothing is released here.
		open = false;		
	}

	public StorageFactory(DesCipher cipher, boolean compress) {
		this.cipher = cipher;
        this.compress = compress;
	}

	// format versions of the streams currently being read
	private final static Stack<Integer> stack=new Stack<Integer>(); 
	
	public static int readVersion() {
		// Valid only during a readObject call; outside one the stack is empty and peek throws
		// EmptyStackException.
		return stack.peek();
	}
	
	public static void setVersion(int version) {
		StorageFactory.version = version;
	}

	public StorageChooser createChooser() {
    	return null;
    }
    
	public StorageItem itemAt(String file) {
    	return null;
    }

	public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until end of stream and flushes, leaving both streams open for
        // the caller.
        final byte[] buffer = new byte[1024*8];
        int len;
        while ((len = in.read(buffer)) >= 0)
            out.write(buffer, 0, len);
        out.flush();
	}

	public static <T> T readValue(ObjectInput stream) throws IOException, ClassNotFoundException {
		@SuppressWarnings("unchecked")
		T result = (T) stream.readObject();	
		return result;
	}

	public final Object readObject(InputStream in,boolean close) throws IOException, ClassNotFoundException {
		InputPipe pipe = new InputPipe(in, true);

		final ObjectInputStream ois= new ObjectInputStream(pipe.bufferedIn) {
			@Override
			protected final java.io.ObjectStreamClass readClassDescriptor()
	                throws IOException, ClassNotFoundException {
				
				ObjectStreamClass desc = super.readClassDescriptor();
				// Substitutes the local descriptor of the mapped class, so data stored under the
				// listed name deserializes into the mapped class.
				if(classRemap.containsKey(desc.getName())) desc=java.io.ObjectStreamClass.lookup(classRemap.get(desc.getName()));
				return  desc;				
			}
			
		};
		
		// The version must be read before the object, matching writeObject's order; finally pops
		// it even when deserialization fails, keeping nested reads balanced.
		stack.push(ois.readInt());
		try {
			Object value = ois.readObject();
			if (close) ois.close();
			return value;			
		} finally {
			stack.pop();
		}

	}

	public final void writeObject(Object o, final OutputStream out,
			boolean close) throws StorageException {
		try {			
			OutputPipe pipe = new OutputPipe(out, true);
			// Layers stack as caller stream, cipher, gzip, buffer, matching InputPipe so
			// readObject undoes them in reverse.
			ObjectOutputStream oos = new ObjectOutputStream(pipe.getOutput());
			oos.writeInt(version);
			oos.writeObject(o);
			oos.flush();
			// Without closing, finish(false) still writes the gzip trailer so the data is complete
			// while the caller's stream stays open.
			if (close) {
				oos.close();
			} else
				pipe.finish(false);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	final class InputPipe {
		private GZIPInputStream gzipIn = null;
		
		InputStream bufferedIn;
		
		InputPipe(InputStream in,boolean encrypt) throws IOException { 			
			InputStream input=in;
			
			// The cipher wraps the raw stream first, so bytes are decrypted before they are
			// decompressed.
			if(encrypt && cipher != null) input=cipher.wrapInput(in);
			
			gzipIn = null;
			
			if(encrypt && compress) {
				gzipIn = new GZIPInputStream(input);
				bufferedIn=new BufferedInputStream(gzipIn);
			} else bufferedIn=new BufferedInputStream(input);
			
		}				
	}

	final class OutputPipe {
		private GZIPOutputStream gzipOut = null;

		private final OutputStream bufferedOut;
		
		OutputPipe(OutputStream out,boolean encrypt) throws IOException { 
			OutputStream output=out;
			
			if(cipher != null) output=cipher.wrapOutput(out);
			
			if(compress) {
				gzipOut = new GZIPOutputStream(output);
				bufferedOut=new BufferedOutputStream(gzipOut);
			} else bufferedOut=new BufferedOutputStream(output);
			
		}		
		
		final OutputStream getOutput() {
			return bufferedOut;
		}

		final void finish(boolean close) throws IOException {
			if (close)
				bufferedOut.close();
			else if (gzipOut != null) {
				gzipOut.finish();
			}
		}
	}
    
	public static final class FactoryCreator {		
		private final FactoryType type;
		private final String name;	
		private final DbConnection connection;
		
		public FactoryCreator(FactoryType type, String name, DbConnection connection) {
			this.type = type;
			this.name=name;
			this.connection=connection;		
        }
		
		public final StorageFactory create(DesCipher cipher,
				boolean compressed, int dbBatchSize, StorageFilter resolver) {
			
			// Each call builds a new factory; the url type takes neither the batch size nor the
			// resolver, and an unmatched type returns null.
			switch (type) {
			case file:
				return new FileStorageFactory(cipher, compressed, dbBatchSize, resolver);				
				
			case db:
				return new DbStorageFactory(cipher, compressed, dbBatchSize, resolver, name, connection);				
			case url:
				return new UrlStorageFactory(cipher, compressed, name);
			default:
				return null;			
			}			
		}		
		
	}
}
