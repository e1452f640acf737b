/*
 * Fixed-layout record stored through RandomAccessFile. write trims or pads name and value to 30
 * characters, then writes number, name, value, version and the deleted flag, and read takes them
 * back in that same order. Deletion is kept as the char 'Y' or 'N'.
 */
package com.velronia.storage;


import com.velronia.commons.util.FileUtil2;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

public class FileRecord implements Persistable {
	
	private int number;
	private String value;
	private String name;
	private int version;
	private char deleted;
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}
	
	FileRecord (int number, String name, String value, int version){
		this.number = number;
		this.name = name;
		this.value = value;
		this.version = version;
		deleted = 'N';
	}

	@Override
	public String toString () {
		return StringDecoder.decode("") + number + StringDecoder.decode("") + name
				+ StringDecoder.decode("") + value + StringDecoder.decode("") + version;
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public void write(RandomAccessFile out) throws IOException {
		// write changes the fields themselves, so after a call getName and getValue return the
		// trimmed or padded text. For ASCII text each writeUTF takes 2 length bytes plus 30, so a
		// record spans 4+32+32+4+2 = 74 bytes.
		if (name.length() > 30) {
			name = name.substring(0, 30);
		}else {
			name = FileUtil2.padRight(name, 30, ' ');
		}
		if (value.length() > 30) {
			value = value.substring(0, 30);
		}else {
			value = FileUtil2.padRight(value, 30, ' ');
		}	
		out.writeInt(number);
		out.writeUTF(name);
		out.writeUTF(value);
		out.writeInt (version);
		out.writeChar(deleted);
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
	@Override
	public boolean isDeleted() {
		if (deleted == 'Y') {
			return true;
		}
		return false;
	}
	
	@Override
	public void setDeleted(boolean deleted) {
		this.deleted = (deleted?'Y':'N');
	}

	@Override
	public int getTypeCode() {
		return 74;
	}
	
	FileRecord () {
		number = -1;
		name = "";
		value = "";
		version = -1;
	}
	public int getVersion() {
		return version;
	}
	
	
	@Override
	public boolean matches(Persistable other, int MUST_MATCH_ON) {
		return false;
	}

	@Override
	public void read(RandomAccessFile in) throws IOException {
		number = in.readInt();
		name = in.readUTF();
		value = in.readUTF();
		version = in.readInt();
		deleted = in.readChar();
	}

	@Override
	public int getId() {
		return number;
	}
}
