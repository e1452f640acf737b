package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.html.HtmlLinkRewriter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

/**
 * Loads and saves content of the branding template
 */
public class BrandingTemplate {

  private String content = null;
  private String contentLower = null;
  private static BrandingTemplate instance = null;
  private static final String marker = StringDecoder.decode("").toLowerCase();
  private String customText = null;

  public static BrandingTemplate getInstance() {
    if (instance == null) {
      instance = new BrandingTemplate();
    }
    return instance;
  }

  public String getCustomText() {
    return customText;
  }

  public String getFirstSection() {
    if (content == null || content.length() == 0) {
      return "";
    }
    int start = contentLower.indexOf(StringDecoder.decode(""));
    int end = contentLower.indexOf(StringDecoder.decode(""));
    if (end == -1) {
      end = contentLower.indexOf(StringDecoder.decode(""));
    }
    if (end == -1) {
      end = contentLower.indexOf(StringDecoder.decode(""));
    }
    if (end == -1) {
      end = contentLower.indexOf(StringDecoder.decode(""));
    }

    if (start >= 0 && end > start) {
      return content.substring(start, end);
    }

    LoggingFW.log(40000, this, StringDecoder.decode(""));
    return "";
  }

  private boolean hasRequiredMarkers(String s) {

    boolean passed = true;

    s = s.toLowerCase();

    int start = s.indexOf(StringDecoder.decode(""));

    if (start == -1) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      passed = false;
    }

    int end = s.indexOf(StringDecoder.decode(""));
    if (end == -1) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      passed = false;
    }

    int bodyStart = s.indexOf(StringDecoder.decode(""));
    if (bodyStart == -1) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      passed = false;
    }

    int bodyEnd = s.indexOf(marker);
    if (bodyEnd == -1) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      passed = false;
    }

    return passed;
  }

  public String getBodySection() {
    if (content == null || content.length() == 0) {
      return "";
    }

    int start = contentLower.indexOf(StringDecoder.decode(""));

    if (start == -1) {
      start = contentLower.indexOf(StringDecoder.decode(""));
    }

    if (start == -1) {
      start = contentLower.indexOf(StringDecoder.decode(""));
    }

    if (start == -1) {
      start = contentLower.indexOf(StringDecoder.decode(""));
    }

    int end = contentLower.indexOf(marker);

    if (start >= 0 && end > start + StringDecoder.decode("").length()) {
      return content.substring(start + 5, end);
    }
    LoggingFW.log(30000, this, StringDecoder.decode("") + start + StringDecoder.decode("") + end);
    return "";
  }

  /**
   * Creates an instance of BrandingTemplate
   */
  private BrandingTemplate() {
    StringBuffer errs = new StringBuffer(512);
    loadTemplate(errs);
    if (errs.length() > 0) {
      customText = errs.toString();
    } else {
      customText = null;
    }
  }

  private void loadTemplate(StringBuffer errs) {

    if (LicBean.getInstance().getLicType() < 2) {
      return;
    }

    String url = Brander.getInstance().getCustomTemplateUrl();
    if (url.trim().length() == 0) {
      return;
    }

    File file = getTemplateFile();

    boolean downloadRequired = false;

    if (AppConfig.getInstance().getBooleanValue("") && file.exists()
        && (file.lastModified() < (24 * 60 * 60 * 1000))) {
      downloadRequired = true;
    }

    if (!file.exists() || downloadRequired) {
      if (url.length() > 0) {
        downloadTemplate(url, errs);
      }
    }

    if (file.exists()) {
      try {
        content = FileUtil2.readFile(getTemplateFile());
        contentLower = content.toLowerCase();
      } catch (IOException e) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
      }
    }
  }

  public String getHeaderSection() {
    if (content == null || content.length() == 0) {
      return "";
    }
    int start = contentLower.indexOf(StringDecoder.decode(""));
    if (start > 0) {
      return content.substring(0, start);
    }
    return "";
  }

  private File getTemplateFile() {
    return new File(Brander.getInstance().getBrandingFolder(), StringDecoder.decode(""));
  }

  public void reload() {

    File file = getTemplateFile();
    file.delete();
    content = null;
    contentLower = null;
    StringBuffer errs = new StringBuffer();
    loadTemplate(errs);
    if (errs.length() > 0) {
      customText = errs.toString();
    } else {
      customText = null;
    }
  }

  public String getBrandingContent() {
    File file = new File(Brander.getInstance().getBrandingFolder().getAbsolutePath() + FileUtil2.FILE_SEPARATOR
        + StringDecoder.decode(""), StringDecoder.decode(""));
    if (!file.exists()) {
      return "";
    }

    try {
      String s = FileUtil2.readFile(file);
      StringBuffer buff = new StringBuffer(StringDecoder.decode(""));
      buff.append(s);
      buff.append(StringDecoder.decode(""));
      return buff.toString();
    } catch (IOException ioEx) {
    }
    return "";
  }

  private boolean downloadTemplate(String s, StringBuffer requestStatus) {
    try {
      boolean paranoid = true;
      if (s.endsWith(StringDecoder.decode(""))) {
        s = s.substring(0, s.length() - StringDecoder.decode("").length());
        paranoid = false;
      }
      URL url = new URL(s);
      String s1 = FileUtil2.fetchUrl(s);
      if (s1 != null && (s1.length() > 0)) {
        if (paranoid && !hasRequiredMarkers(s1)) {
          if (requestStatus != null) {
            requestStatus.append(StringDecoder.decode(""));
          }
          return false;
        }
        HtmlLinkRewriter cor = new HtmlLinkRewriter();
        s1 = cor.rewriteLinks(url, s, s1);
        FileUtil2.writeFile(getTemplateFile(), s1);
        return true;
      }
      if (requestStatus != null) {
        requestStatus.append(StringDecoder.decode("") + s + StringDecoder.decode(""));
      }
    } catch (VelroniaException ue) {

      LoggingFW.log(40000, this,
          (StringDecoder.decode("") + s + StringDecoder.decode("") + ue.getMessage()));
      if (requestStatus != null) {
        requestStatus.append(StringDecoder.decode("") + s + StringDecoder.decode(""));
      }
    } catch (MalformedURLException mue) {

      LoggingFW.log(40000, this, (StringDecoder.decode("") + s));
      if (requestStatus != null) {
        requestStatus.append(StringDecoder.decode("") + s + StringDecoder.decode("") + mue);
      }

    }
    return false;
  }

  public boolean hasLicensedContent() {
    if (LicBean.getInstance().getLicType() < 3) {
      return false;
    } else if (content == null) {
      return false;
    } else if (content.length() > 0) {
      return true;
    } else {
      return false;
    }
  }

  public String getTailSection() {
    if (content == null || content.length() == 0) {
      return "";
    }

    int start = contentLower.indexOf(marker);

    if (start >= 0) {
      return content.substring(start + marker.length());
    }
    return "";
  }
}
