/*
 * Fetches a web page with Jsoup on a background thread and extracts a title, a description and a
 * ranked list of image URLs, then notifies the delegate on the UI thread. doInBackground first
 * tries one user-agent picked by a host check, then on failure each agent in config.userAgentsList
 * in order; a non-HTML response stops the retries and sets notADocument. Errors never propagate:
 * their message is stored in lastErrorMessage and onPostExecute still calls the delegate, which
 * reads the public fields. delegate must be set before execute, and topImageUrl needs a successful
 * parse because only a parse sets images.
 */
package com.lanraren.lanraren.helpers;

import android.os.AsyncTask;

import com.lanraren.lanraren.config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Web page parser and asyncronious loader
 */
public class PageParser extends AsyncTask<Void, Void, Void> {

    public String pageUrl;
    public String title;
    public String description;
    public float price;
    public List<String> images;
    public boolean notADocument = false;
    public String lastErrorMessage;

    public PageParserDelegate delegate;

    private boolean isAmazon;
    private static final String amazonUserAgent = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
    private static final String randomUserAgent = "Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.0";


    /// parser data list comparator
    public class AreaComparator implements Comparator<String> {
        private Map<String, Integer> areaDict;

        AreaComparator(Map<String, Integer> areaDict) {
            this.areaDict = areaDict;
        }

        @Override
        public int compare(String lhs, String rhs) {
            Integer lhsArea = areaDict.get(lhs);
            Integer rhsArea = areaDict.get(rhs);
            if (lhsArea != null && rhsArea != null) {
                return rhsArea.compareTo(lhsArea);
            } else if (lhsArea == null && rhsArea != null) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /// public interface
    public PageParser(String srcStr) {
        pageUrl = srcStr;
    }

    public String topImageUrl() {
        // Returns an empty string when no image was found.
        if (images.size() == 0) {
            return "";
        }

        return images.get(0);
    }

    /// private parser methods
    private String getTitle(Document doc) {
        // The title comes from the og:title meta content, else the first h1 text, else the
        // document's title element.
        Element titleMetaElement = doc.select("meta[property=og:title]").first();
        Element h1Element = doc.select("h1").first();
        if (titleMetaElement != null) {
            return titleMetaElement.attr("content");
        } else if (h1Element != null) {
            return h1Element.text();
        } else {
            return doc.title();
        }
    }

    private String getDescription(Document doc) {
        // The description comes from og:description, else meta name=description, else null.
        Element descriptionMetaElement = doc.select("meta[property=og:description]").first();
        Element metaDescription = doc.select("meta[name=description]").first();
        if (descriptionMetaElement != null) {
            return descriptionMetaElement.attr("content");
        } else if (metaDescription != null) {
            return metaDescription.attr("content");
        } else {
            return null;
        }
    }

    private List<String> getImages(Document doc) {
        List<String> foundImages = new ArrayList<>();
        Map<String, Integer> imagesAreaDict = new HashMap<>();
        Elements imgs = doc.select("img");
        for (Element img : imgs) {
            String imgSrc = img.attr("src").trim();
            String widthStr = img.attr("width");
            String heightStr = img.attr("height");

            // Protocol-relative sources get the http scheme.
            if (imgSrc.startsWith("//")) {
                imgSrc = "http:" + imgSrc;
            }

            // Inline data: URIs are skipped entirely.
            if (!imgSrc.startsWith("data:")) {
                // For isAmazon pages, PNG and GIF sources are dropped and no size filter applies,
                // so every image keeps area -1 and the stable sort keeps page order.
                if (isAmazon && (imgSrc.endsWith(".png") || imgSrc.endsWith(".gif"))) {
                    continue;
                }


                if (!imgSrc.startsWith("http")) {
                    try {
                        imgSrc = (new URL(new URL(this.pageUrl), imgSrc)).toString();
                    } catch (Exception ignored) {
                    }

                }

                // A URL is considered only at its first occurrence after resolution; later
                // duplicates are skipped before any size check.
                if (!foundImages.contains(imgSrc)) {
                    float area = -1;
                    if (!isAmazon) {
                        int width = -1;
                        if (widthStr != null && widthStr.length() > 0) {
                            try {
                                // Everything except digits and dots is stripped, so "150px" gives
                                // 150 and "12.7" gives 12; a value such as "auto" strips to empty,
                                // fails to parse and leaves -1, which passes the filter.
                                width = (int) Float.parseFloat(widthStr.replaceAll("[^\\d.]", ""));
                            } catch (NumberFormatException ignored) {
                            }
                            // A declared width from 1 to 108 drops the image.
                            if (width > 0 && width < 109) {
                                continue;
                            }
                        }

                        int height = -1;
                        if (heightStr != null && heightStr.length() > 0) {
                            try {
                                height = (int) Float.parseFloat(heightStr.replaceAll("[^\\d.]", ""));
                            } catch (NumberFormatException ignored) {
                            }
                            if (height > 0 && height < 109) {
                                continue;
                            }
                        }

                        // With both sizes known, aspect ratios outside 0.5 to 2.0 are rejected:
                        // 600x200 gives 3.0 and is dropped, while 300x200 gives 1.5 and keeps area
                        // 60000.
                        if (width > 0 && height > 0) {
                            float ratio = (float)width / (float)height;
                            if (ratio < 0.5 || ratio > 2.0) {
                                continue;
                            }

                            area = width * height;
                        }
                    }

                    imagesAreaDict.put(imgSrc, (int) area);
                    foundImages.add(imgSrc);
                }

            }
        }

        Collections.sort(foundImages, new AreaComparator(imagesAreaDict));

        // put image from meta data first if exists
        Element metaImageElement = doc.select("meta[property=og:image]").first();
        // The og:image URL goes first even when no img tag had it or the filters dropped it, and
        // any earlier copy is removed so it appears once.
        if (metaImageElement != null) {
            String metaImageUrl = metaImageElement.attr("content");
            if (foundImages.contains(metaImageUrl)) {
                foundImages.remove(metaImageUrl);
            }
            foundImages.add(0, metaImageUrl);
        }

        return foundImages;
    }

    private boolean isAmazon(String urlStr) {

        try {
            URI uri = new URI(urlStr);
            // True only when the lowercased host contains the checked substring; a URL that fails
            // to parse counts as false.
            String hostStr = uri.getHost().toLowerCase();
            if (hostStr.contains("amazon")) {
                return true;
            }
        } catch (URISyntaxException ignored) {
        }
        return false;

    }

    private void tryPageParse(String userAgent) throws IOException {

        // Follows redirects and sends a fixed referrer and two fixed cookies; Jsoup reports
        // network errors, HTTP error statuses and non-HTML content types as IOException
        // subclasses.
        Document doc = Jsoup.connect(pageUrl)
                .userAgent(userAgent)
                .referrer("https://www.google.com")
                .followRedirects(true)
                .cookie("_ga", "_gaGA1.3.1135789.95211668")
                .cookie("SSID", "hhUhjha8kjadcgk")
                .get();

        // The fields are set only after a successful fetch, so a failed attempt leaves them
        // unchanged.
        this.title = getTitle(doc);
        this.description = getDescription(doc);
        this.images = getImages(doc);
    }

    /// asyncronious thread method
    @Override
    protected Void doInBackground(Void... params) {

        try {
            lastErrorMessage = null;
            isAmazon = isAmazon(pageUrl);
            int userAgentIndex = 0;
            try {
                tryPageParse(isAmazon ? amazonUserAgent : randomUserAgent);

            } catch (IOException e) {
                // Matched by class name; rethrowing sends the non-HTML case straight to the outer
                // catch, skipping the retries.
                if (e.getClass().toString().contains("org.jsoup.UnsupportedMimeTypeException")) {
                    notADocument = true;
                    throw e;
                }

                // Agents are tried in index order and the loop stops at the first success; a
                // failure on the last agent is rethrown to the outer catch.
                for (String userAgent : config.userAgentsList) {
                    try {
                        userAgent = config.userAgentsList[userAgentIndex];
                        lastErrorMessage = null;
                        tryPageParse(userAgent);
                        break;
                    } catch (IOException e2) {
                        if (userAgentIndex == config.userAgentsList.length - 1) {
                            throw e2;
                        }
                        userAgentIndex++;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, runtime ones included, ends here with only its message kept, and
            // onPostExecute still runs.
            lastErrorMessage = e.getLocalizedMessage();
        }

        return null;
    }

    /// after asyncronious thread complete
    @Override
    protected void onPostExecute(Void aVoid ) {
        delegate.onDidParsePage();
    }
}
