/*
 * Holds one line of the backup report, made of a text, a pass flag and a detail, and renders it as
 * markup whose wrapper depends on the flag.
 */
package com.velronia.sradef.handlers;

class StatusItem {
  String text;
  boolean selected;
  String detail;

  final BackupPage backupPage;

  String render() {
    StringBuffer buf = new StringBuffer();
    if (selected) {
      buf.append(unnamed.D.k(""));
    }
    else {
      buf.append(unnamed.D.k(""));
    }
    buf.append(text);

    // The detail is appended only for failed items, so the details of passed items never show.
    if (!selected) {
      buf.append(unnamed.D.k("")).append(detail).append(unnamed.D.k(""));
    }
    buf.append(unnamed.D.k(""));
    return buf.toString();
  }

  StatusItem(BackupPage backupPage, String text, String detail,
             boolean selected) {
    this.backupPage = backupPage;
      this.text = text;
      this.detail = detail;
    this.selected = selected;
  }
}
