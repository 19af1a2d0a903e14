/*
 * Looks up reader, writer and processor definitions in an XML config through XPath keys. Each
 * getter fills an id, and for single properties a property name, into a MessageFormat pattern and
 * passes the result to Config. getInstance lazily builds one shared instance from
 * /conf/taurus_text.xml, while the public constructor loads a given file. If the shared instance
 * finds no file, its config stays null and the getters return null rather than throwing.
 */
package com.dalverix.taurus.text;

import com.dalverix.commons.config.Config;
import com.dalverix.commons.config.ConfigFactory;

import java.text.MessageFormat;
import java.util.Properties;

public class TextConfig
{
  public static final String DEFAULT_TEXT_READER = "com.dalverix.taurus.text.TextReader";
  public static final String DEFAULT_TEXT_WRITER = "com.dalverix.taurus.text.TextWriter";
  private static final String _CONFIG_FILE = "/conf/taurus_text.xml";
  private static final String _READERS_DEFAULT = "readers/@default";
  private static final String _WRITERS_DEFAULT = "writers/@default";
  private static final String _READERS = "readers/reader/@id";
  private static final String _READER_CLASS = "readers/reader[@id=''{0}'']/@class";
  private static final String _READER_PROPERTIES = "readers/reader[@id=''{0}'']/property/@name";
  private static final String _READER_PROPERTY = "readers/reader[@id=''{0}'']/property[@name=''{1}'']/@value";
  private static final String _WRITERS = "writers/writer/@id";
  private static final String _WRITER_CLASS = "writers/writer[@id=''{0}'']/@class";
  private static final String _WRITER_PROPERTIES = "writers/writer[@id=''{0}'']/property/@name";
  private static final String _WRITER_PROPERTY = "writers/writer[@id=''{0}'']/property[@name=''{1}'']/@value";
  private static final String _PROCESSORS = "text-processor/processor/@id";
  private static final String _PROCESSOR_CLASS = "text-processor/processor[@id=''{0}'']/@class";
  private static final String _PROCESSOR_PROPERTIES = "text-processor/processor[@id=''{0}'']/property/@name";
  private static final String _PROCESSOR_PROPERTY = "text-processor/processor[@id=''{0}'']/property[@name=''{1}'']/@value";
  /**
   * volatile lets the double-checked locking in getInstance hand other threads a fully built
   * instance.
   */
  private static volatile TextConfig me = null;
  private Config config = null;

  /**
   * A missing default file is tolerated: config stays null.
   */
  private TextConfig()
  {
    this.config = ConfigFactory.newConfig(_CONFIG_FILE);
    if (this.config != null)
      this.config.enableXpath(true);
  }

  /**
   * Unlike the shared instance, a missing file here throws, so config is never null afterwards.
   */
  public TextConfig(String conf)
  {
    this.config = ConfigFactory.newConfig(conf);
    if (this.config == null) {
      throw new TextRuntimeException("Config file '" + conf + "' was not found!");
    }
    this.config.enableXpath(true);
  }

  public static TextConfig getInstance() {
    // The outer check avoids the lock once the instance exists, and the inner check stops two
    // threads that both passed the first check from each building one.
    if (me == null) {
      synchronized (TextConfig.class) {
        if (me == null)
          me = new TextConfig();
      }
    }
    return me;
  }

  public String getDefaultReaderId() {
    return getString(_READERS_DEFAULT);
  }

  public String getDefaultWriterId() {
    return getString(_WRITERS_DEFAULT);
  }

  public String[] getReaders() {
    return getStringArray(_READERS);
  }

  public String getReaderClass(String id) {
    return getString(_READER_CLASS, id);
  }

  public Properties getReaderProperties(String id) {
    return getProperties(_READER_PROPERTIES, _READER_PROPERTY, id);
  }

  /**
   * Both id and propName go into one pattern, and the result is null when no config is loaded.
   */
  public String getReaderProperty(String id, String propName)
  {
    return getString(MessageFormat.format(_READER_PROPERTY, id, propName));
  }

  public String[] getWriters() {
    return getStringArray(_WRITERS);
  }

  public String getWriterClass(String id) {
    return getString(_WRITER_CLASS, id);
  }

  public Properties getWriterProperties(String id) {
    return getProperties(_WRITER_PROPERTIES, _WRITER_PROPERTY, id);
  }

  public String getWriterProperty(String id, String propName)
  {
    return getString(MessageFormat.format(_WRITER_PROPERTY, id, propName));
  }

  public String[] getProcessors() {
    return getStringArray(_PROCESSORS);
  }

  public String getProcessorClass(String id) {
    return getString(_PROCESSOR_CLASS, id);
  }

  public Properties getProcessorProperties(String id) {
    return getProperties(_PROCESSOR_PROPERTIES, _PROCESSOR_PROPERTY, id);
  }

  private String getString(String key) {
    if (this.config == null)
      return null;
    return this.config.getString(key);
  }

  private String getString(String key, String id) {
    if (this.config == null)
      return null;
    return this.config.getString(MessageFormat.format(key, id));
  }

  private String[] getStringArray(String key) {
    if (this.config == null)
      return null;
    return this.config.getStringArray(key);
  }

  /**
   * namesKey lists the property names under the id, and valueKey reads each name's value. The
   * result maps name to value, and a repeated name keeps its last value. Returns null only when no
   * config is loaded.
   */
  private Properties getProperties(String namesKey, String valueKey, String id) {
    if (this.config == null) {
      return null;
    }
    Properties prop = new Properties();
    String[] propName = this.config.getStringArray(MessageFormat.format(namesKey, id));

    // One argument array is reused across the loop; only the name slot changes.
    Object[] paramProp = { id, "" };
    for (int i = 0; i < propName.length; ++i) {
      paramProp[1] = propName[i];
      // For id "csv" and name "sep" this gives
      // readers/reader[@id='csv']/property[@name='sep']/@value.
      String xpath = MessageFormat.format(valueKey, paramProp);
      prop.setProperty(propName[i], this.config.getString(xpath));
    }
    return prop;
  }
}
