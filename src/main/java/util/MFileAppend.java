/*
 * Holds one UTF-8 writer opened in append mode, so existing file content is kept; before open or
 * after close, write does nothing.
 */
package util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends text to a file: open, write as often as needed, close.
 */
public class MFileAppend {
	private Writer writer=null;

	public boolean open(String file){
		try {
			writer=new OutputStreamWriter(new FileOutputStream(file,true),"utf-8");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void write(String str){
		try {
			if(writer!=null)
				writer.write(str);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close(){
		try {
			if(writer!=null)
				writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when close throws, so a second close or a later write does nothing.
		writer=null;
	}
}
