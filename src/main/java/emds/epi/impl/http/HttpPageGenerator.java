package emds.epi.impl.http;

import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to allow the generation of HTML pages within the http servlet
 * container. Therefore you initialize this class with the name of an html
 * template resource. You also provide a map of key value pairs as output model.
 * The keys of the output model must match the place holders within the page.
 * The page place holders are marked like: $(key). The method generatePage
 * replaces the place holders with the values of the output model and writes
 * the generated html page to the given Writer.
 */
public class HttpPageGenerator {
  private String htmlPageRef;

  public HttpPageGenerator(String htmlPageRef) {
    this.htmlPageRef = htmlPageRef;
  }

  public String readHtmlHTMPTemplate() throws IOException {
    // Loaded from the class path of UserDefinedErrorHandler's class loader.
    InputStream in = UserDefinedErrorHandler.class.getClassLoader().getResourceAsStream(htmlPageRef);
    // ISO-8859-1 maps every byte to one character, so decoding never fails, but multi-byte UTF-8
    // text shows up garbled.
    return new String(StreamHelper.readContent(in), "ISO-8859-1");
  }


  public void generatePage(HttpServletRequest request, Writer writer, Map<String, String> param) throws IOException {
    String response = createFilteredHTML(readHtmlHTMPTemplate(), param);
    writer.write(response);
  }

  private String createFilteredHTML(String filter, Map<String, String> props) {
    for (Map.Entry<String, String> entry: props.entrySet()) {
      // A null value clears its placeholder. Placeholders without a key in the map stay in the
      // page as written.
      filter = filter.replace("$(" + entry.getKey() + ")", entry.getValue() != null ? entry.getValue() : "");
    }
    return filter;
  }
}
