package com.velronia.sradef.records;

import java.sql.Connection;

public class ConfigRecord extends RecordList2 {
  public ConfigRecord(Connection conn) {
    super(conn);
  }

  public void refresh() {
    connection = null;
    if (rows == null) {
      return;
    }
    for (int i = 0; i < rows.size(); i++) {
      ( (RecordFinder) rows.elementAt(i)).
          close();
    }
    return;
  }

  public RecordFinder getGroup(int index) {
    if (rows == null) {
      return null;
    }
    else {
      return (RecordFinder) rows.elementAt(index);
    }
  }
}
