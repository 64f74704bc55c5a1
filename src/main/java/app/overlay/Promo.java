/*
 * Plain holder for one promotion's fields, with a debug string that leaves out caption and
 * description and prints backgroundColor as hex without a prefix.
 */
package app.overlay;

public class Promo {
	public long id;
	public String keywords;
	public String url;
	public String caption;
	public String description;
	public int width;
	public int height;
	public int backgroundColor;
	public long expireTimestamp;
	public String intent;
	public String fileResource;

	@Override
	public String toString() {
		return "id = " + id
			  + " expireTimestamp = " + expireTimestamp
			  + " intent = " + intent
			  + " url = " + url
			  + " fileResource = " + fileResource
			  + " keywords = " + keywords
			  + " width = " + width
			  + " height = " + height
			  + " backgroundColor " + Integer.toHexString(backgroundColor);
	}
}
