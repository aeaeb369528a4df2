/*
 * Converts a city list between UTF-8 XML and CityListInfo objects. getCityListInfo reads a
 * document with a pull parser and fills one CityListInfo per city element. saveCityToXml writes a
 * list back out through a serializer.
 */
package com.synoria.worldlist.cityinfo;

import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CityListParser {

	/**
	 * Parse information from local xml/server xml
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static List<CityListInfo> getCityListInfo(InputStream is)
			throws Exception {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8");
		// Stays null until START_DOCUMENT is seen. The parser reports that event first, so the
		// list exists before any city is added.
		List<CityListInfo> cityList = null;
		int eventCode = pullParser.getEventType();
		// One object is filled across all tags and is added to the list only when a city element
		// closes, then replaced. Tags before the first city therefore land in the first entry: the
		// CityList attribute ends up on element 0, which is why callers read the version from
		// get(0).
		CityListInfo cityinfo = new CityListInfo();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_DOCUMENT:
				cityList = new ArrayList<CityListInfo>();
				break;
			case XmlPullParser.START_TAG:
				if ("CityList".equals(pullParser.getName())) {
					// Reads the first attribute by position, not by name. The city id below is
					// read the same way, and a non-numeric id makes Integer.valueOf throw, which
					// aborts the whole parse.
					cityinfo.setXmlVersion(pullParser.getAttributeValue(0));
				}
				if ("city".equals(pullParser.getName())) {
					cityinfo.setCityid(Integer.valueOf(pullParser
							.getAttributeValue(0)));
				}
				if ("image".equals(pullParser.getName())) {
					// nextText consumes the element's text and leaves the parser on its END_TAG,
					// so the next call to next() moves past that element.
					cityinfo.setImage(pullParser.nextText());
				}
				if ("title".equals(pullParser.getName())) {
					cityinfo.setTitle(pullParser.nextText());
				}
				if ("description".equals(pullParser.getName())) {
					cityinfo.setDescription(pullParser.nextText());
				}
				if ("packageName".equals(pullParser.getName())) {
					cityinfo.setPackageName(pullParser.nextText());
				}
				if ("fileInitSize".equals(pullParser.getName())) {
					// A blank or non-numeric size throws NumberFormatException, which propagates
					// to the caller and discards everything parsed so far.
					cityinfo.setFileInitSize(Integer.parseInt(pullParser
							.nextText()));
				}
				if ("imgUrl".equals(pullParser.getName())) {
					cityinfo.setImageUrl(pullParser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("city".equals(pullParser.getName())) {
					cityList.add(cityinfo);
					cityinfo = new CityListInfo();
				}
				break;
			}
			eventCode = pullParser.next();
		}
		return cityList;
	}

	/**
	 * 反过来需要保存文件
	 * 
	 * @param Listcity
	 * @param os
	 * @throws Exception
	 */
	public static void saveCityToXml(List<CityListInfo> Listcity,
			OutputStream os) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(os, "UTF-8");
		// Writes a standalone declaration and a root named "list", with one city element per
		// entry, the id as an attribute and the children in a fixed order.
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "list");
		for (CityListInfo city : Listcity) {
			serializer.startTag(null, "city");
			serializer.attribute(null, "id",
					String.valueOf(city.getCityid()));
			serializer.startTag(null, "image");
			serializer.text(city.getImage());
			serializer.endTag(null, "image");

			serializer.startTag(null, "title");
			serializer.text(city.getTitle());
			serializer.endTag(null, "title");

			serializer.startTag(null, "description");
			serializer.text(city.getDescription());
			serializer.endTag(null, "description");

			serializer.startTag(null, "packageName");
			serializer.text(city.getPackageName());
			serializer.endTag(null, "packageName");

			serializer.startTag(null, "fileInitSize");
			serializer.text(String.valueOf(city.getFileInitSize()));
			serializer.endTag(null, "fileInitSize");

			serializer.endTag(null, "city");
		}
		// end list
		serializer.endTag(null, "list");
		serializer.endDocument();
		os.flush();
		// Closes the caller's stream, so the caller cannot reuse it after this returns.
		os.close();
	}

}
