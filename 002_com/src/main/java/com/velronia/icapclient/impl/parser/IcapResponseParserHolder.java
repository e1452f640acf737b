package com.velronia.icapclient.impl.parser;

class IcapResponseParserHolder {

  /** The singleton holds the unique instance */
  static final IcapResponseParser INSTANCE = new IcapResponseParser();
  
  private IcapResponseParserHolder() {
    ;
  }
}
