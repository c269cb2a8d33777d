/*
 * Abstract base for external data sources, whose nested Source enum maps a source name to its
 * implementing subclass, with db as its sole constant.
 */
package Comps.compsarchive;

import java.util.ResourceBundle;

public abstract class ExternalSource {
	
	static final private ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	
	enum Source {
		db(0, "Db", DbExternalSource.class),
		;
		private final String name;
		private final Class<? extends ExternalSource> cl;
		
		private Source(int id, String name, Class cl) {
			this.name = name;
			this.cl = cl;
		}
	}
	
}
