/*
 * Converts payloads to and from byte arrays whose first byte is an EMessageContentType tag:
 * strings as UTF-8, configurations as XML, JSON objects as JSON text, null as the lone tag, and
 * anything else through Java serialization. SerializeToByteArray picks the form by checking
 * String, then HierarchicalConfiguration, then JsonObject, then falling back to serialization.
 * DeserializeFromByteBuffer reads the tag back to choose the decoder. Init and Destroy do no work;
 * TcpClient calls them when a connection starts and ends.
 */
package com.elrovan.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileLocatorUtils;

public class TContentSerializerDeserializer
{
	public void Init() throws Exception
	{}
	
	public void Destroy()
	{}
	
	/**
	 * Example: "hi" becomes three bytes, 's' followed by 0x68 0x69, and null becomes the single
	 * byte 'n'.
	 */
	public byte[] SerializeToByteArray( final Object obj ) throws Exception
	{
		if( obj == null )
			return EMessageContentType.NULL.getCodeAsArray();
		
		if( obj instanceof String )
		{
			try( final ByteArrayOutputStream oStream = new ByteArrayOutputStream() )
			{
				oStream.write( EMessageContentType.String.getCodeAsArray() );
				oStream.write( ( (String)obj ).getBytes( StandardCharsets.UTF_8 ) );

				return oStream.toByteArray();
			}
		}

		if( obj instanceof HierarchicalConfiguration )
		{
			try( final ByteArrayOutputStream oStream = new ByteArrayOutputStream() )
			{
				oStream.write( EMessageContentType.Configuration.getCodeAsArray() );
				
				final OutputStreamWriter sWriter = new OutputStreamWriter( oStream, StandardCharsets.UTF_8 );
				final XMLConfiguration config = new XMLConfiguration( (HierarchicalConfiguration)obj );
				// XMLConfiguration's stream write and read expect a file locator to be set first;
				// base path "/" gives it one without naming a file.
				config.initFileLocator( FileLocatorUtils.fileLocator().basePath("/").create() );
				config.write( sWriter );
				// Closing the writer flushes its buffered characters into oStream, which must
				// happen before toByteArray or the XML would be cut short.
				sWriter.close();

				return oStream.toByteArray();
			}
		}

		if( obj instanceof JsonObject )
		{
			try( final ByteArrayOutputStream oStream = new ByteArrayOutputStream() )
			{
				oStream.write( EMessageContentType.JSon.getCodeAsArray() );
				final JsonWriter jWriter = Json.createWriter( oStream );
				jWriter.writeObject( (JsonObject)obj );
				// The same applies to the JSON writer: close pushes the text into oStream before
				// the bytes are taken.
				jWriter.close();

				return oStream.toByteArray();
			}
		}
		
		try( final ByteArrayOutputStream oStream = new ByteArrayOutputStream() )
		{
			oStream.write( EMessageContentType.Object.getCodeAsArray() );
			// Fallback for every other type. writeObject throws if obj, or an object it reaches,
			// is not Serializable, and closing flushes the stream's block buffer before the bytes
			// are taken.
			final ObjectOutputStream objOut = new ObjectOutputStream( oStream );
			objOut.writeObject( obj );
			objOut.close();

			return oStream.toByteArray();
		}
	}
	
	public Object DeserializeFromByteBuffer( final ByteBuffer objBuffer ) throws Exception
	{
		// Reads the tag at the buffer's current position and copies everything after it, which
		// leaves the buffer at its limit; an empty buffer makes get throw
		// BufferUnderflowException.
		final EMessageContentType type = EMessageContentType.fromByte( objBuffer.get() );

		final byte[] dataContent = new byte[ objBuffer.remaining() ];
		objBuffer.get( dataContent );
		
		switch( type )
		{
			case String:
			{
				return new String( dataContent, StandardCharsets.UTF_8 );
			}

			case Configuration:
			{
				try( final InputStream iStream = new ByteArrayInputStream( dataContent ) )
				{
					final XMLConfiguration xmlConfig = new XMLConfiguration();
					xmlConfig.initFileLocator( FileLocatorUtils.fileLocator().basePath("/").create() );

					// received XML must not pull in external entities or DTDs
					final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					dbFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					dbFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
					dbFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
					dbFactory.setExpandEntityReferences( false );
					xmlConfig.setDocumentBuilder( dbFactory.newDocumentBuilder() );

					xmlConfig.read( iStream );
					return xmlConfig;
				}
			}

			case JSon:
			{
				try( final InputStream iStream = new ByteArrayInputStream( dataContent ) )
				{
					final JsonReader jReader = Json.createReader( iStream );
					final JsonObject jObject = jReader.readObject();
					jReader.close();
					
					return jObject;
				}	
			}
			
			case NULL:
			{
				return null;
			}
			
			case Object:
			{
				try( final InputStream iStream = new ByteArrayInputStream( dataContent ) )
				{
					final ObjectInputStream objInput = new ObjectInputStream( iStream );
					// received objects may only be of the library's and the JDK's plain value classes;
					// a JVM-wide filter (-Djdk.serialFilter) takes the place of this list
					if( ObjectInputFilter.Config.getSerialFilter() == null )
					{
						objInput.setObjectInputFilter( mObjectFilter );
					}
					final Object obj = objInput.readObject();
					objInput.close();
					
					return obj;
				}
			}
						
			// XML and Unknown tags reach this branch; the bytes are decoded with the platform
			// default charset.
			default:
			{
				return new String( dataContent );
			}
		}
	}

	/**
	 * Allows classes in com.elrovan and its subpackages, and classes directly in java.lang,
	 * java.util, java.math and java.time; the final !* rejects every other class.
	 */
	private final ObjectInputFilter mObjectFilter = ObjectInputFilter.Config.createFilter(
			"com.elrovan.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*" );
}
