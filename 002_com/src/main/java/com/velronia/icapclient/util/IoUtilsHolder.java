package com.velronia.icapclient.util;

class IoUtilsHolder {

  /** The singleton is stored in this variable */
  final static IoUtils INSTANCE = new IoUtils();

  private IoUtilsHolder() {
    ;
  }
}
