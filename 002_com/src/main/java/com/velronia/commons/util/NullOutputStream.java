package com.velronia.commons.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * No 'real' output at all. This class can be used as substitute for System.out/System.err in order to suppress
 * a lot of output from 3rd party plugins etc usually sent via System.out/System.err
 */
public class NullOutputStream extends OutputStream {

  @Override
  public void write(byte[] b) {}

  @Override
  public void write(int b) throws IOException {}

  @Override
  public void write(byte[] b, int off, int len) {}

}
