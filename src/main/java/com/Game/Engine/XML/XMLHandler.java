/*
 * Parses a bundled XML resource and an optional external XML file into DOM documents when
 * constructed, then answers lookups by tag name. Each lookup checks the external document first
 * and falls back to the internal one, so external values override bundled ones tag by tag. A
 * document that fails to load stays null and is skipped.
 */
package com.Game.Engine.XML;

import android.app.Activity;

import com.Game.Game;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler
{
	Document mEngineXMLDoc   = null;
	Document mExternalEngineXMLDoc   = null;

	
	public XMLHandler(Activity startup_activity,int id_for_internal_xml,String external_engine_filename)
	{
		/* Load the internal engine xml file as an input stream*/
		try (InputStream istream = startup_activity.getResources().openRawResource(id_for_internal_xml))
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			mEngineXMLDoc = db.parse(istream);
		}
		catch(Exception e)
		{
			Game.printStackTrace(e);
		}

		// An empty filename means no external file is tried, leaving mExternalEngineXMLDoc null.
		if(external_engine_filename.compareTo("")!=0)
		{
			/* try to load an external file */
			try (FileInputStream fistream = new FileInputStream(external_engine_filename))
			{
			InputStream istream = new BufferedInputStream(fistream,32768); 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			mExternalEngineXMLDoc = db.parse(istream);
			}
			catch (Exception e)
			{
				// The failure is only logged and lookups then use the internal document alone.
				Game.AddLog("Failed to open "+external_engine_filename);
			}
		}
	}
	
	public String readXmlValue(String str)
	{
		 
		 if(mExternalEngineXMLDoc!=null)
		 {
			 NodeList nl = mExternalEngineXMLDoc.getElementsByTagName(str); 
			 // If the external document lacks this tag, control falls through to the internal
			 // document.
			 if(nl.getLength()>0)
			 {
				 Node n = nl.item(0);
				 // Only the first matching element is read, and the value of its first child node
				 // is returned, or "" when it has none.
				 return n.getFirstChild() == null ? "" : n.getFirstChild().getNodeValue();
			 }
		 }
		 
		 if(mEngineXMLDoc!=null)
		 {
			NodeList nl = mEngineXMLDoc.getElementsByTagName(str);
			 if(nl.getLength()>0)
			 {
				 Node n = nl.item(0);
				 return n.getFirstChild() == null ? "" : n.getFirstChild().getNodeValue();
			 }
		 }
		 

		 // Returned when neither loaded document has a matching element.
		 return "Not Found in XML";
	}

}
