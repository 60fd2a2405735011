/*
 * Reads and writes GPano panorama properties kept as XMP inside a JPEG APP1 segment. splitJpeg
 * walks the JPEG's marker segments and cuts the file around the first APP1 segment that carries
 * the XMP signature. The byte-array constructor parses that segment's XML into seven nullable
 * fields, and the setters change them. toByteArray builds a new APP1 segment from those fields,
 * which a caller can place between the head and tail of a SplitResult. Parsers and transformers
 * are held per thread, so instances share no mutable XML state.
 */
package ricoh.api.reactnativelocalserver.metadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Xmp {
	/**
	 * Signature of 28 bytes, expected at offsets 4 to 31 of an APP1 segment, right after the
	 * two-byte marker and two-byte length.
	 */
	private static final byte[] XMP_SIGNATURE = new byte[] {
			0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x6e,
			0x73, 0x2e, 0x61, 0x64, 0x6f, 0x62, 0x65, 0x2e,
			0x63, 0x6f, 0x6d, 0x2f, 0x78, 0x61, 0x70, 0x2f,
			0x31, 0x2e, 0x30, 0x2f
	};
	/**
	 * Written before the serialized XML in toByteArray; it is 50 bytes long.
	 */
	private static final byte[] XMP_XPACKET_BEGIN = new byte[] {
			0x3c, 0x3f, 0x78, 0x70, 0x61, 0x63, 0x6b, 0x65,
			0x74, 0x20, 0x62, 0x65, 0x67, 0x69, 0x6e, 0x3d,
			0x22, 0x22, 0x20, 0x69, 0x64, 0x3d, 0x22, 0x57,
			0x35, 0x4d, 0x30, 0x4d, 0x70, 0x43, 0x65, 0x68,
			0x69, 0x48, 0x7a, 0x72, 0x65, 0x53, 0x7a, 0x4e,
			0x54, 0x63, 0x7a, 0x6b, 0x63, 0x39, 0x64, 0x22,
			0x3f, 0x3e
	};
	private static final byte[] XMP_XPACKET_END = new byte[] {
			0x3c, 0x3f, 0x78, 0x70, 0x61, 0x63, 0x6b, 0x65,
			0x74, 0x20, 0x65, 0x6e, 0x64, 0x3d, 0x22, 0x77,
			0x22, 0x3f, 0x3e
	};

	/**
	 * JAXP builders are not thread-safe, so each thread lazily gets its own builder, reused by the
	 * constructor and toByteArray.
	 */
	private static ThreadLocal<DocumentBuilder> mDocumentBuilder = new ThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder initialValue() {
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting DOCTYPE declarations keeps parsed segments from declaring entities;
				// parsers without this feature still work with the setting below.
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// the platform parser does not support this feature
			}
			documentBuilderFactory.setExpandEntityReferences(false);
			try {
				return documentBuilderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
	};
	/**
	 * Per-thread transformer, because a Transformer must not be used by two threads at once.
	 */
	private static ThreadLocal<Transformer> mTransformer = new ThreadLocal<Transformer>() {
		@Override
		protected Transformer initialValue() {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			try {
				Transformer transformer = transformerFactory.newTransformer();
				// The XML declaration is left out because the xpacket header bytes are written
				// before the XML in toByteArray.
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				return transformer;
			} catch (TransformerConfigurationException e) {
				throw new RuntimeException(e);
			}
		}
	};

	private String mProjectionType;
	private Double mPoseRollDegrees;
	private Double mPosePitchDegrees;
	private Integer mFullPanoWidthPixels;
	private Integer mFullPanoHeightPixels;
	private Integer mCroppedAreaImageWidthPixels;
	private Integer mCroppedAreaImageHeightPixels;

	public Xmp() {
	}

	/**
	 * Takes a whole APP1 segment, as in SplitResult.getXmp, and throws MetadataException when
	 * bytes 4 to 31 differ from the signature.
	 */
	public Xmp(byte[] bytes) throws MetadataException {
		requireXmp(bytes);
		try {
			// skip APP1 marker, length, signature and its terminating zero
			bytes = Arrays.copyOfRange(bytes, 33, bytes.length);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
			DocumentBuilder documentBuilder = mDocumentBuilder.get();
			if (documentBuilder == null) {
				throw new NullPointerException("documentBuilder");
			}
			Document document = documentBuilder.parse(inputStream);
			// Breadth-first walk over every node list in the document. Child nodes do not include
			// attributes, so only GPano values written as elements are read.
			Deque<NodeList> listDeque = new LinkedList<>();
			listDeque.addLast(document.getChildNodes());
			while (listDeque.size() > 0) {
				NodeList nodeList = listDeque.removeFirst();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					String nodeName = node.getNodeName();
					// Names are matched with their "GPano:" prefix as written; if a property
					// occurs more than once, the one visited last in breadth-first order wins.
					switch (nodeName) {
					case "GPano:CroppedAreaImageHeightPixels":
						// The numeric fields are parsed with Integer.valueOf or Double.valueOf, so
						// text that is not a number raises NumberFormatException here.
						mCroppedAreaImageHeightPixels = Integer.valueOf(getText(node));
						break;
					case "GPano:CroppedAreaImageWidthPixels":
						mCroppedAreaImageWidthPixels = Integer.valueOf(getText(node));
						break;
					case "GPano:FullPanoHeightPixels":
						mFullPanoHeightPixels = Integer.valueOf(getText(node));
						break;
					case "GPano:FullPanoWidthPixels":
						mFullPanoWidthPixels = Integer.valueOf(getText(node));
						break;
					case "GPano:PosePitchDegrees":
						mPosePitchDegrees = Double.valueOf(getText(node));
						break;
					case "GPano:PoseRollDegrees":
						mPoseRollDegrees = Double.valueOf(getText(node));
						break;
					case "GPano:ProjectionType":
						mProjectionType = getText(node);
						break;
					}
					// Children of matched nodes are queued too, so the whole tree is visited
					// whatever the nesting.
					listDeque.addLast(node.getChildNodes());
				}
			}
		} catch (IOException | SAXException e) {
			throw new MetadataException(e);
		}
	}

	/**
	 * Null values produce no element, so an unset field is simply absent from the written XML.
	 */
	private static void createChildElement(Document document, Element parentElement, String name, Object value) {
		if (value != null) {
			Element element = document.createElement(name);
			Text text = document.createTextNode(value.toString());
			element.appendChild(text);
			parentElement.appendChild(element);
		}
	}

	/**
	 * Returns the first non-empty text child. Whitespace-only text counts as non-empty. An element
	 * with no text, such as an empty tag, raises MetadataException naming the element.
	 */
	private static String getText(Node node) throws MetadataException {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node child = nodeList.item(i);
			if ("#text".equals(child.getNodeName())) {
				String text = child.getTextContent();
				if (text != null && !text.equals("")) {
					return text;
				}
			}
		}
		throw new MetadataException("getTextContent: " + node.getNodeName());
	}

	/**
	 * Arrays.copyOfRange pads with zeros past the end, so a segment shorter than 32 bytes is
	 * compared with zero padding.
	 */
	private static boolean isXmp(byte[] bytes) {
		return Arrays.equals(Arrays.copyOfRange(bytes, 4, 32), XMP_SIGNATURE);
	}

	private static void requireXmp(byte[] bytes) throws MetadataException {
		byte[] signature = Arrays.copyOfRange(bytes, 4, 32);
		if (!Arrays.equals(signature, XMP_SIGNATURE)) {
			throw new MetadataException("Invalid signature: " + Arrays.toString(signature));
		}
	}

	/**
	 * Scans marker segments from the start of the file until the first APP1 segment carrying the
	 * XMP signature. Reaching start-of-scan means image data begins without any XMP segment, so
	 * the search fails there.
	 */
	public static SplitResult splitJpeg(byte[] bytes) throws MetadataException {
		ByteBufferHelper byteBuffer = new ByteBufferHelper(ByteBuffer.wrap(bytes));
		int marker = byteBuffer.getUnsignedShort();
		if (marker != MetadataUtils.SOI) {
			throw new MetadataException("Invalid marker: " + marker);
		}
		while (true) {
			marker = byteBuffer.getUnsignedShort();
			if (marker == MetadataUtils.SOS) {
				throw new MetadataException("Xmp not found");
			} else if (marker == MetadataUtils.APP1) {
				int length = byteBuffer.getUnsignedShort();
				// The read position is past the marker and the length field, so stepping back 4
				// bytes points at the segment's 0xFF byte.
				int position = byteBuffer.position() - 4;
				// The length field counts itself but not the marker, so the segment spans length +
				// 2 bytes; e.g. length 0x0100 at offset 20 gives bytes 20 to 277.
				byte[] xmpBytes = Arrays.copyOfRange(bytes, position, position + length + 2);
				if (isXmp(xmpBytes)) {
					byte[] headBytes = Arrays.copyOfRange(bytes, 0, position);
					byte[] tailBytes = Arrays.copyOfRange(bytes, position + length + 2, bytes.length);
					return new SplitResult(headBytes, xmpBytes, tailBytes);
				}
				// Two length bytes were already read, so skipping length - 2 lands on the next
				// marker.
				byteBuffer.skip(length - 2);
			} else if (marker > 0xff00 && marker < 0xffff) {
				int segmentLength = byteBuffer.getUnsignedShort();
				byteBuffer.skip(segmentLength - 2);
			} else {
				throw new MetadataException("Invalid marker: " + marker);
			}
		}
	}

	public Integer getCroppedAreaImageHeightPixels() {
		return mCroppedAreaImageHeightPixels;
	}

	public void setCroppedAreaImageHeightPixels(Integer croppedAreaImageHeightPixels) {
		mCroppedAreaImageHeightPixels = croppedAreaImageHeightPixels;
	}

	public Integer getCroppedAreaImageWidthPixels() {
		return mCroppedAreaImageWidthPixels;
	}

	public void setCroppedAreaImageWidthPixels(Integer croppedAreaImageWidthPixels) {
		mCroppedAreaImageWidthPixels = croppedAreaImageWidthPixels;
	}

	public Integer getFullPanoHeightPixels() {
		return mFullPanoHeightPixels;
	}

	public void setFullPanoHeightPixels(Integer fullPanoHeightPixels) {
		mFullPanoHeightPixels = fullPanoHeightPixels;
	}

	public Integer getFullPanoWidthPixels() {
		return mFullPanoWidthPixels;
	}

	public void setFullPanoWidthPixels(Integer fullPanoWidthPixels) {
		mFullPanoWidthPixels = fullPanoWidthPixels;
	}

	public Double getPosePitchDegrees() {
		return mPosePitchDegrees;
	}

	public void setPosePitchDegrees(Double posePitchDegrees) {
		mPosePitchDegrees = posePitchDegrees;
	}

	public Double getPoseRollDegrees() {
		return mPoseRollDegrees;
	}

	public void setPoseRollDegrees(Double poseRollDegrees) {
		mPoseRollDegrees = poseRollDegrees;
	}

	public String getProjectionType() {
		return mProjectionType;
	}

	public void setProjectionType(String projectionType) {
		mProjectionType = projectionType;
	}

	/**
	 * Compares all seven fields, nulls included, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Xmp xmp = (Xmp) o;
		return Objects.equals(mCroppedAreaImageHeightPixels, xmp.mCroppedAreaImageHeightPixels)
				&& Objects.equals(mCroppedAreaImageWidthPixels, xmp.mCroppedAreaImageWidthPixels)
				&& Objects.equals(mFullPanoHeightPixels, xmp.mFullPanoHeightPixels)
				&& Objects.equals(mFullPanoWidthPixels, xmp.mFullPanoWidthPixels)
				&& Objects.equals(mPosePitchDegrees, xmp.mPosePitchDegrees)
				&& Objects.equals(mPoseRollDegrees, xmp.mPoseRollDegrees)
				&& Objects.equals(mProjectionType, xmp.mProjectionType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				mCroppedAreaImageHeightPixels,
				mCroppedAreaImageWidthPixels,
				mFullPanoHeightPixels,
				mFullPanoWidthPixels,
				mPosePitchDegrees,
				mPoseRollDegrees,
				mProjectionType
		);
	}

	/**
	 * Produces a complete APP1 segment: marker, length, signature, zero byte, xpacket header, the
	 * XML, and the xpacket trailer, each part separated by a newline.
	 */
	public byte[] toByteArray() {
		DocumentBuilder documentBuilder = mDocumentBuilder.get();
		if (documentBuilder == null) {
			throw new NullPointerException("documentBuilder");
		}
		Document document = documentBuilder.newDocument();
		// Elements are created without namespace support, so the prefixes are part of the names
		// and the namespace bindings are plain attributes.
		Element xmpmetaElement = document.createElement("x:xmpmeta");
		xmpmetaElement.setAttribute("xmlns:x", "adobe:ns:meta/");
		// Fixed toolkit attribute, written the same way on every call regardless of the fields.
		xmpmetaElement.setAttribute("x:xmptk", "Adobe XMP Core 5.1.0-jc003");
		document.appendChild(xmpmetaElement);
		Element rdfElement = document.createElement("rdf:RDF");
		rdfElement.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		xmpmetaElement.appendChild(rdfElement);
		Element descriptionElement = document.createElement("rdf:Description");
		descriptionElement.setAttribute("about", "");
		descriptionElement.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
		rdfElement.appendChild(descriptionElement);
		createChildElement(document, descriptionElement, "GPano:CroppedAreaImageHeightPixels", mCroppedAreaImageHeightPixels);
		createChildElement(document, descriptionElement, "GPano:CroppedAreaImageWidthPixels", mCroppedAreaImageWidthPixels);
		createChildElement(document, descriptionElement, "GPano:FullPanoHeightPixels", mFullPanoHeightPixels);
		createChildElement(document, descriptionElement, "GPano:FullPanoWidthPixels", mFullPanoWidthPixels);
		createChildElement(document, descriptionElement, "GPano:PosePitchDegrees", mPosePitchDegrees);
		createChildElement(document, descriptionElement, "GPano:PoseRollDegrees", mPoseRollDegrees);
		createChildElement(document, descriptionElement, "GPano:ProjectionType", mProjectionType);
		Transformer transformer = mTransformer.get();
		if (transformer == null) {
			throw new NullPointerException("transformer");
		}
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(0xff);
			outputStream.write(0xe1);
			// segment length placeholder, filled in below
			outputStream.write(0x00);
			outputStream.write(0x00);
			outputStream.write(XMP_SIGNATURE);
			outputStream.write(0x00);
			outputStream.write(XMP_XPACKET_BEGIN);
			outputStream.write(0x0a);
			// The transformer writes the indented XML straight into the stream, after the header
			// bytes and before the trailer.
			transformer.transform(new DOMSource(document), new StreamResult(outputStream));
			outputStream.write(0x0a);
			outputStream.write(XMP_XPACKET_END);
			outputStream.write(0x0a);
			byte[] bytes = outputStream.toByteArray();
			ByteBufferHelper byteBuffer = new ByteBufferHelper(ByteBuffer.wrap(bytes));
			// ByteBuffer.wrap shares the array, so writing the length at offset 2 fills the
			// placeholder in bytes. The value excludes the 2 marker bytes, matching how splitJpeg
			// reads segments back.
			byteBuffer.position(2);
			byteBuffer.putShort((short) (bytes.length - 2));
			return bytes;
		} catch (IOException | TransformerException e) {
			// Writes go to an in-memory stream, so failures are rethrown unchecked rather than
			// declared.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Three byte ranges cut from one JPEG by splitJpeg. Head, XMP segment and tail laid end to end
	 * give back the input bytes. Only splitJpeg creates it.
	 */
	public static class SplitResult {
		private final byte[] mHead;
		/**
		 * The whole APP1 segment, marker and length included, in the form the byte-array
		 * constructor expects.
		 */
		private final byte[] mXmp;
		private final byte[] mTail;

		private SplitResult(byte[] head, byte[] xmp, byte[] tail) {
			mHead = head;
			mXmp = xmp;
			mTail = tail;
		}

		public byte[] getHead() {
			return mHead;
		}

		public byte[] getXmp() {
			return mXmp;
		}

		public byte[] getTail() {
			return mTail;
		}
	}
}
