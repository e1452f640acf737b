/*
 * Contract for a byte container that can be cloned, serialized, compared, appended to, cleared,
 * reset and sized.
 */
package com.velronia.delta;

import java.io.Serializable;

public interface ByteSequence extends Cloneable, Serializable {
	
	Object 		clone();
	boolean 		equals(Object obj);
	
	void 			append(byte c);
	void 			clear();
	void 			reset();
	void			append(byte[] b, int begin, int len);

	int			size();

}
