package de.obviza.tools.feeding.parser;

import de.obviza.v2.model.Content;
import de.obviza.v2.model.ContentHolder;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardMediaContainer;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.web.bean.InputBean;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Reads a content file (UTF-8 text). The first line is "#p6c"; header lines "name=value" follow
 * (provider, subject, holder.name, holder.address, holder.email, holder.ip, issued, signature) up to
 * an empty line; then one card per line: cdb id (may be empty), question and answer (HTML), separated
 * by tabs.
 * <p>
 * The signature is the Base64 SHA256withRSA signature of all other lines, joined with "\n". It is
 * checked with the providers' public key, the class path resource {@value #PROVIDER_KEY} (X.509);
 * without that key no file counts as signed.
 */
public class SignedFormatReader implements Closeable {

	static final String MAGIC = "#p6c";
	private static final String PROVIDER_KEY = "de/obviza/tools/feeding/parser/provider-key.der";

	private final InputStream inputStream;

	public SignedFormatReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/** Content files of this format carry no media, so nothing is handed to the input bean. */
	public void setInputBean(InputBean inputBean) {
	}

	/** The subject, holder, issue date and provider of the file, without its cards. */
	public Content readHeader() throws IOException {
		return read(false);
	}

	/** The whole file, with its cards. */
	public Content readContent() throws IOException {
		return read(true);
	}

	private Content read(boolean withCards) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		if (!MAGIC.equals(reader.readLine())) {
			throw new IOException("Not a content file.");
		}
		List<String> signedLines = new ArrayList<String>();
		signedLines.add(MAGIC);
		Map<String, String> header = new HashMap<String, String>();
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int separator = line.indexOf('=');
			if (separator < 0) {
				throw new IOException("Bad header line: " + line);
			}
			header.put(line.substring(0, separator), line.substring(separator + 1));
			if (!line.startsWith("signature=")) {
				signedLines.add(line);
			}
		}
		signedLines.add("");
		List<Card> cards = new ArrayList<Card>();
		while ((line = reader.readLine()) != null) {
			signedLines.add(line);
			if (line.length() == 0) {
				continue;
			}
			String[] fields = line.split("\t", -1);
			if (fields.length < 3) {
				throw new IOException("Bad card line: " + line);
			}
			cards.add(new Card(null, new CardText(fields[1]), new CardText(fields[2]), false, null, new ArrayList<Tag>(), null,
					null, 1, new CardMediaBean(new ArrayList<Integer>(), new ArrayList<Integer>(), new ArrayList<Integer>()),
					new CardMediaContainer(), fields[0].length() > 0 ? Integer.valueOf(fields[0]) : null, true, null, null, null));
		}
		ContentHolder holder = new ContentHolder(header.get("holder.name"), header.get("holder.address"),
				header.get("holder.email"), header.get("holder.ip"));
		return new Content(verify(String.join("\n", signedLines), header.get("signature")), header.get("subject"), holder,
				header.get("issued"), header.get("provider"), withCards ? cards : null);
	}

	private static boolean verify(String text, String signature) {
		InputStream keyStream = SignedFormatReader.class.getClassLoader().getResourceAsStream(PROVIDER_KEY);
		if (signature == null || keyStream == null) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(IOUtils.toByteArray(keyStream)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(text.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		} finally {
			IOUtils.closeQuietly(keyStream);
		}
	}

	/** Nothing is unpacked from a content file, so nothing is left to remove. */
	public void cleanup() {
	}

	public void close() throws IOException {
		inputStream.close();
	}
}
