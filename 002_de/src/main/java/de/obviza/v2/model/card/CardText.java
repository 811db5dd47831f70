package de.obviza.v2.model.card;

import de.obviza.util.NumericUtils;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.util.TextConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * CardText stores the text of a question/answer and offers methods for
 * comparing an answer against it.
 */
public class CardText {

	private static final Logger log = LoggerFactory.getLogger(CardText.class);

	private static final String punctuation = "(),.;:«»…";
	private static final char[] punctuationChars = punctuation.toCharArray();
	private static final String whitespace = " \t\n\f\r\u00A0\u2002\u2003\u2007\u2008\u2009\u200A\u000b";
	private static final char[] whitespaceChars = whitespace.toCharArray();

	// error levels of an answer comparison
	public static final int ERROR_NONE = 0;
	public static final int ERROR_MINOR = 1;
	public static final int ERROR_MAJOR = 2;
	public static final int ERROR_FULL = 3;

	private static final int[] EMPTY_INT_ARRAY = new int[0];
	private static final int INFINITE_COST = 1000000000;

	private static final String HIGHLIGHT_START = "~!~;;;;;~!~";
	private static final String HIGHLIGHT_END = "~!~,,,,,~!~";

	private static final String ERROR_SPAN_OPEN = "<span style=\"color:#FF4444;text-decoration:underline\">";
	private static final String ERROR_SPAN_CLOSE = "</span>";

	private static final String CORRECT_DIV_OPEN = "<div style=\"color:#44AA44\">";
	private static final String CORRECT_DIV_CLOSE = "</div>";

	private static Pattern[] bidirPatterns;
	private static Map<String, Pattern> directionalPatterns;

	private String text,
		plainText = "",
		textShort = "";

	private transient String plainTextCache,
		fullPlainTextCache;

	// may be null
	private String transcription;

	private String example;

	private List<MediaContainer> media = new ArrayList<MediaContainer>(0);

	/**
	 * Constructor with no text.
	 */
	public CardText() {
	}

	/**
	 * Constructor with single text-value.
	 *
	 * @param text
	 */
	public CardText(String text) {
	    this(text,null,null);
	}

	/**
	 * Constructor with text and optional fields transcription and example.
	 *
	 * @param text
	 * @param transcription or null
	 * @param example or null
	 */
	public CardText(String text, String transcription, String example) {
		setTranscription(transcription);
		setExample(example);
		setText(text);
	}

	/**
	 * Set text and converts it to other fields.
	 *
	 * @param text
	 */
    public void setText(String text) {
    	this.text = text;
    	plainTextCache = null;
    	fullPlainTextCache = null;
    	if (text != null) {
        	plainText = sanitizeText(text);
        	textShort = stripWhitespace(plainText);
    	}
    }

    /**
     * Removes undesired symbols like script-tags from text, but does not do any htmlcleanup or other sanitizing.
     *
     * @param text
     * @return sanitized text
     */
	private static String sanitizeText(String text) {
		if (text == null) return null;
		String fixed = TextConverter.normalize(text);
		// remove script tags
		fixed = fixed
		        .replaceAll("<script>", "script")
		        .replaceAll("</script>", "/script");
		return fixed;
	}

	/**
	 * Removes all whitespace chars from text.
	 *
	 * @param text
	 * @return stripped text
	 */
    private static String stripWhitespace(String text) {
       return StringUtils.deleteWhitespace(text);
    }

    /**
     * Cleans and returns text to be comparable between different cards to check for duplicates.
     *
     * @param text
     * @return comparable text
     */
    public static String comparableText(String text) {
        if (text == null) return null;
        return stripWhitespace(sanitizeText(text));
    }


	/**
	 * Returns an estimated size of this object in bytes.
	 */
	public int getByteSize() {
		return text == null ? 0 : text.length() * 2 + 50;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Returns the sanitized text.
	 * @return the plainText
	 */
	public String getTextPlain() {
		return this.plainText;
	}


	/**
	 * Returns text without any whitespace-chars.
	 *
	 * @return text with no whitespace-chars
	 */
	public String getTextShort() {
        return textShort;
    }


    /**
	 * This method retrieves the cardtext in a html-formatted string. Picture items are
	 * replaced by img-tags; if embed is true the img-tags are written self-closing.
	 *
	 * @param embed	embed media or not
	 * @return	html-formatted text
	 */
	public String toHtml(boolean embed) {
		if (text == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder(text);

		if (StringUtils.isNotEmpty(getTranscription())) {
			sb.append(' ').append('[').append(getTranscription()).append(']');
		}

		if (StringUtils.isNotEmpty(getExample())) {
			sb.append("<br /><br />").append(getExample());
		}

		int index = 0;

		do {
			index = sb.indexOf("<p6item:picture itemid=\"", index);
			if (index < 0)
				break;
			int end = sb.indexOf("\"/>", index);
			if (end == -1)
				break;
			// 24 is the length of the picture item prefix
			Integer id = NumericUtils.toInteger(sb.substring(index + 24, end), null);
			if (id == null) {
				log.warn("Couldn't read ID.");
				break;
			}
			String beginning = sb.substring(0, index);
			if (embed) {
				try {
					beginning += "<img src=\"cardpicture?id=" + id + "&amp;size=s\" />";
				} catch (Exception e) {
					log.warn("Cannot get picture from cache while embedding media. pictureid " + id, e);
					beginning += "[ERROR]";
				}
			} else
				beginning += "<img src=\"cardpicture?id=" + id + "&amp;size=s\">";

			sb = new StringBuilder(beginning).append(sb.substring(end + 3));
		} while (index >= 0);

		return sb.toString();
	}


	/**
	 * Used for updating text - replaces image-ids in all three fields from old to new.
	 *
	 * @param oldId
	 * @param newId
	 */
	public void replacePictureId(Integer oldId, Integer newId) {
		if (text != null)
			text = text.replaceAll("cardpicture\\?id=" + oldId + "&", "cardpicture\\?id=" + newId + "&");
		if (transcription != null)
			transcription = transcription.replaceAll("cardpicture\\?id=" + oldId + "&", "cardpicture\\?id=" + newId + "&");
		if (example != null)
			example = example.replaceAll("cardpicture\\?id=" + oldId + "&", "cardpicture\\?id=" + newId + "&");
	}

	/**
	 * Check if a char is part of a word.
	 *
	 * @return boolean
	 */
	protected static boolean isWordCharacter(char c) {
		return c > ' ' && !ArrayUtils.contains(whitespaceChars, c) && !ArrayUtils.contains(punctuationChars, c);
	}


	/**
	 * COUNTS THE NUMBER OF WORDS IN THE GIVEN STRING.
	 */
	protected static int countWords (String str) {
		str = str.replaceAll("[" + whitespace + punctuation + "]"," ").trim();
		return str.split("\\s+").length;
	}

	/**
	 * Initialize patterns used in compareAnswer to allow mistakes in text.
	 */
	private static synchronized void initFaultTolerance() {
		if (bidirPatterns == null) {
			try {
				ResourceBundle rb = ResourceBundle.getBundle("de.obviza.v2.text.messages",
					LocaleContextHolder.getLocale(), Thread.currentThread().getContextClassLoader());
				int cnt = Integer.parseInt(rb.getString("faultTolerance.value.bidirCount"));
				Pattern[] patterns = new Pattern[cnt];
				for (int i = 1; i <= cnt; i++) {
					patterns[i-1] = Pattern.compile(rb.getString("faultTolerance.value.bidir"+i));
				}
				cnt = Integer.parseInt(rb.getString("faultTolerance.value.dirCount"));
				Map<String, Pattern> dirPatterns = new HashMap<String, Pattern>();
				for (int i = 1; i <= cnt; i++) {
					String[] items = rb.getString("faultTolerance.value.dir"+i).split(" ");
					dirPatterns.put(items[0], Pattern.compile(items[1]));
				}
				directionalPatterns = dirPatterns;
				bidirPatterns = patterns;
			} catch (Exception e) {
				log.error("Error initFaultTolerance.", e);
			}
		}
	}

	/**
	 * Check if types match considering fault-tolerance if switched on.
	 */
	private static boolean matchesAnswer(String input, String original, boolean ignoreCase, boolean directionalFT, boolean bidirectionalFT) {
		// first case-check
		if (ignoreCase && input.equalsIgnoreCase(original)) {
			return true;
		}
		// check any chars from directionalPatterns - input as originally typed - original to learn
		if (directionalFT) {
			Pattern pattern = directionalPatterns.get(original);
			if (pattern!=null && pattern.matcher(input).matches()) {
				return true;
			}
		}
		// now check bidirectionalPatterns - each test of the patterns goes in both directions
		if (bidirectionalFT) {
			for (int i = 0; i < bidirPatterns.length; i++) {
				if (bidirPatterns[i].matcher(input).matches() && bidirPatterns[i].matcher(original).matches()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches two chars in a string. For 'should ignore case' elements
	 * are compared ignoring case.
	 * Fault-tolerance is considered.
	 *
	 * @param input
	 * @param original
	 * @param ignoreCase
	 * @param directionalFT
	 * @param bidirectionalFT
	 * @return whether the char in the string matches
	 */
	private static boolean charsMatch(char input, char original, boolean ignoreCase, boolean directionalFT, boolean bidirectionalFT) {
		if(input == original) {
			return true;
		} else {
			return matchesAnswer(String.valueOf(input), String.valueOf(original), ignoreCase, directionalFT, bidirectionalFT);
		}
	}


	/**
	 * Compares the given string with the text of this CardText. If an example is
	 * defined the attempt to compare it with the text followed by the example is made
	 * when the text did not match.
	 *
	 * @param input	the text the user has entered
	 * @param ignoreCase	ignore case of the characters
	 * @param showCorrect	how to handle fully correct answers
	 * @param directionalFT	use directional fault-tolerance
	 * @param bidirectionalFT	use bidirectional fault-tolerance
	 * @return AnswerCompareResult
	 */
	public AnswerCompareResult compareAnswer(String input, boolean ignoreCase, boolean showCorrect, boolean directionalFT, boolean bidirectionalFT) {
		String key = text != null ? text : "";

		AnswerCompareResult firstResult = compareFragments(key, input, ignoreCase, showCorrect, directionalFT, bidirectionalFT);

		// no reason to continue?
		if (firstResult.isAnswerCorrect())
			return firstResult;

		// if there is an example try to compare with that
		if (example != null && !example.equals("")) {
			AnswerCompareResult secondResult = compareFragments(key + " " + example, input, ignoreCase, showCorrect, directionalFT, bidirectionalFT);
			// return the correct one or the one having the shorter marked answer, first is kept when equal
			if (secondResult.isAnswerCorrect() || secondResult.getCorrectedAnswer().length() < firstResult.getCorrectedAnswer().length())
				return secondResult;
		}
		return firstResult;
	}

    /**
     * Compares the given answer with the given keytext. The corrected answer is an html-escaped
     * version of the answer with the wrong characters highlighted reddish. The error is ERROR_MINOR
     * if wrong characters differ only in case, ERROR_MAJOR if they differ otherwise or the number
     * of words does not match, and ERROR_FULL if most characters are wrong.
     *
     * The keytext is split into text and markup fragments; simple formatting tags are removed
     * before. Only word characters are compared. On a mismatch the costs of skipping ahead in
     * the key or in the answer are calculated to resynchronize both.
	 */
    private AnswerCompareResult compareFragments(String key, String input, boolean ignoreCase, boolean showCorrect, boolean directionalFT, boolean bidirectionalFT) {
    	// init patterns to be used in matchesAnswer() - only in case of fault-tolerance
		if (bidirectionalFT || directionalFT) {
			initFaultTolerance();
		}
        AnswerCompareResult correction = new AnswerCompareResult(this, input);
        StringBuilder correctedAnswer = new StringBuilder();
        // Main control for the keyfragment and the answerfragment that is checked
		Object[] fragmentsKey = toFragments(key.replaceAll("<b>|</b>|<i>|</i>|<u>|</u>|<strong>|</strong>|<B>|</B>|<I>|</I>|<U>|</U>|<STRONG>|</STRONG>|<em>|</em>", ""), false);
		Object[] fragmentsAnswer = toFragments(input, true);
		int indexKeyFrag = 0;
		Fragment currentFragKey = null;
		String currentFragKeyText ="";
		int currentFragKeyIndex = 0;
		int indexAnswerFrag = 0;
		Fragment nextFragAnswer = null;
		String nextFragAnswerText = "";
		int nextFragAnswerIndex = 0;
		boolean answerFragmentsFinished = false;
		boolean keyFragmentsFinished = false;
		int error = ERROR_NONE;
		// start system here
		int matchesSinceError = 0;
		int words = 0;
		// to remember where the last characters were added
        int removeLastLengthPossibleVoid = 0;
		boolean removeLastError = false;
		int wantedWords = countWords(input);
		int wordsKey = 0;

        answerfragmentsLoop:
        while(!answerFragmentsFinished) {
			String nextChar = "";

            // Find next answer fragment
            if(indexAnswerFrag < fragmentsAnswer.length) {
                nextFragAnswer = (Fragment)fragmentsAnswer[indexAnswerFrag++];
            } else {
                answerFragmentsFinished = true;
            }

            // Add if it is a html tag.
            if(!answerFragmentsFinished && !nextFragAnswer.isText()) {
                correctedAnswer.append(nextFragAnswer.getText());
                continue;
            }

            // get info of next fragment.
            nextFragAnswerText = "";
            if(!answerFragmentsFinished) {
                nextFragAnswerText = nextFragAnswer.getText();
            }
            nextFragAnswerIndex = 0;

            // loop over the answer fragment text char by char
            while(answerFragmentsFinished || nextFragAnswerIndex < nextFragAnswerText.length()) {
            	char nextCharAnswer = ' ';
                if(!answerFragmentsFinished) {
                    nextCharAnswer = nextFragAnswerText.charAt(nextFragAnswerIndex++);
                    // Skip word limiters and whitespace
                    if(!isWordCharacter(nextCharAnswer)) {
                        correctedAnswer.append(nextCharAnswer);
                        continue;
                    }
                }
                char nextCharKey = ' ';
                // find next word character of the key, fetching further text fragments when needed
                while(true) {
                    if(!keyFragmentsFinished && currentFragKeyIndex >= currentFragKeyText.length()) {
                        do {
                            if(indexKeyFrag < fragmentsKey.length) {
                                currentFragKey = (Fragment)fragmentsKey[indexKeyFrag++];
                            } else {
                                keyFragmentsFinished = true;
                            }
                        } while(!keyFragmentsFinished && currentFragKey.isMarkup());
                        if(!keyFragmentsFinished) {
                            currentFragKeyText = currentFragKey.getText();
                            currentFragKeyIndex = 0;
                            // with html also unicode whitespace can appear
        					if(currentFragKeyText.trim().length() > 0) {
        						wordsKey += countWords(currentFragKeyText);
        					}
                        }
                        continue;
                    }
                    if(!keyFragmentsFinished) {
                        nextCharKey = currentFragKeyText.charAt(currentFragKeyIndex++);
                    }
                    if(keyFragmentsFinished || isWordCharacter(nextCharKey)) break;
                }

                //
                // Here both next char key and next char answer are set.
                //
                if(answerFragmentsFinished) {
                    if (!keyFragmentsFinished) {
                        error = ERROR_MAJOR;
                    }
                    break answerfragmentsLoop;
                }

                boolean markSuspectChar = false;	// ... for later markup of this char as incorrect
                if(keyFragmentsFinished) {
                	// more chars in answer than needed to fill key
                	markSuspectChar = true;
                	matchesSinceError++;
                	error = ERROR_MAJOR;
                } else {
	                // Try first simple match. Works for space also - spaces are evaluated just like all other chars.
	                boolean haveNextSubKey = charsMatch(nextCharAnswer, nextCharKey, ignoreCase, directionalFT, bidirectionalFT);

					// determine whether also the next char in key
	                // can be counted as match in case of directionalFT
	                if (directionalFT && currentFragKeyIndex < currentFragKeyText.length()) {
	                	// check next char in key fragment only
	                	String answerPart = String.valueOf(nextCharAnswer);
	                	String keyPart = String.valueOf(nextCharKey) + currentFragKeyText.charAt(currentFragKeyIndex);
	                	if (matchesAnswer(answerPart, keyPart, ignoreCase, directionalFT, bidirectionalFT)) {
	                		currentFragKeyIndex++;
	                		haveNextSubKey = true;
	                	}
	                }

	                if(haveNextSubKey) {
	                	matchesSinceError = 0;
	                } else {
	                    // Calculate the cost for the different options.
	                    int costForwardAnswerFirst = forwardEditCost(fragmentsKey, fragmentsAnswer, indexKeyFrag, currentFragKeyIndex, indexAnswerFrag, nextFragAnswerIndex, matchesSinceError, ignoreCase);
	                    int[] resultForwardAnswer = alignmentWithPositions(fragmentsAnswer, fragmentsKey, indexAnswerFrag, nextFragAnswerIndex, indexKeyFrag,currentFragKeyIndex, matchesSinceError, ignoreCase);
	                    int costForwardKeyFirst = INFINITE_COST;
	                    if(resultForwardAnswer != EMPTY_INT_ARRAY) costForwardKeyFirst = resultForwardAnswer[0];
	                    int[] resultForwardKey = alignmentWithPositions(fragmentsKey,fragmentsAnswer, indexKeyFrag, currentFragKeyIndex, indexAnswerFrag, nextFragAnswerIndex, matchesSinceError, ignoreCase);
	                    int costForwardKeyFirst2 = INFINITE_COST;
	                    if(resultForwardKey != EMPTY_INT_ARRAY) costForwardKeyFirst2 = resultForwardKey[0];
	                    // Check which path is better.
	                    if (costForwardKeyFirst2 < costForwardAnswerFirst || costForwardKeyFirst < costForwardAnswerFirst) {
	                        if(costForwardKeyFirst2 <= costForwardKeyFirst) {
	                            // When skipping ahead in the key is better use it.
	                            if(words > 0 && !removeLastError) {
	                                correctedAnswer.insert(removeLastLengthPossibleVoid, HIGHLIGHT_START).append(HIGHLIGHT_END);
	                            }
	                            indexKeyFrag = resultForwardKey[1];
	                            currentFragKey = (Fragment)fragmentsKey[indexKeyFrag-1];
	                            currentFragKeyText = currentFragKey.getText();
	                            currentFragKeyIndex = resultForwardKey[2];
	                        } else {
	                            // Do not consume this key char, compare it again with the next answer char
	                            currentFragKeyIndex--;
	                        }
	                    }
	                    nextChar = nextCharKey + "";
	                    markSuspectChar = true;
	                    matchesSinceError++;
	                    if(error < ERROR_MAJOR) {
	                        error = nextChar.equalsIgnoreCase(nextCharAnswer + "") ? ERROR_MINOR : ERROR_MAJOR;
	                    }
	                }
                }

                // If the char is a letter (or number) then:
                if(isWordCharacter(nextCharAnswer)) {
                    words++;
                    removeLastLengthPossibleVoid = correctedAnswer.length();
                }

                // Add char to result
                if(markSuspectChar) correctedAnswer.append(HIGHLIGHT_START);
                removeLastError = markSuspectChar;
                correctedAnswer.append(nextCharAnswer + "");
                if(markSuspectChar) correctedAnswer.append(HIGHLIGHT_END);
            }
        }
		// mostly wrong answers are marked completely, a different word count is a major error
        if(words > 0 && (double)matchesSinceError/words > 0.8) error = ERROR_FULL;
        if (wantedWords!=wordsKey) error = ERROR_MAJOR;
        String preparedAnswer = StringEscapeUtils.escapeHtml(correctedAnswer.toString());
        String markedAnswer;
        // Color plaintext markup of the answer if it is right.
        if(showCorrect && error == ERROR_NONE) {
            markedAnswer = CORRECT_DIV_OPEN + preparedAnswer + CORRECT_DIV_CLOSE;
        } else if(error == ERROR_FULL) {
            markedAnswer = ERROR_SPAN_OPEN + StringEscapeUtils.escapeHtml(input) + ERROR_SPAN_CLOSE;
        } else {
            // Color plaintext markup of the answer
            markedAnswer = preparedAnswer.replaceAll(HIGHLIGHT_START, ERROR_SPAN_OPEN).replaceAll(HIGHLIGHT_END, ERROR_SPAN_CLOSE);
        }
        correction.setCorrectedAnswer(markedAnswer);
		correction.setError(error);
        return correction;
    }

    /**
	 * Returns the cost of skipping ahead in the answer (starting at the current char) until the
	 * following chars match the key again. Each mismatch costs the matches before plus one.
	 * Returns INFINITE_COST if no match was found.
	 */
	protected static int forwardEditCost(Object[] fragmentsKey, Object[] fragmentsAnswer, int indexKeyFrag, int indexKey,
			int indexAnswerFrag, int indexAnswer, int matchesSinceError, boolean ignoreCase) {
		indexAnswerFrag--;
		indexKeyFrag--;
		indexKey--;
		String keyText = ((Fragment) fragmentsKey[indexKeyFrag++]).getText();
		indexAnswer--;
		int matches = 0;
		int cost = 0;
		answerFragmentsLoop:
		while (indexAnswerFrag < fragmentsAnswer.length) {
			Fragment fragmentAnswer = (Fragment) fragmentsAnswer[indexAnswerFrag++];
			if (fragmentAnswer.isText()) {
				String answerText = fragmentAnswer.getText();
				while (indexAnswer < answerText.length()) {
					char charAnswer = answerText.charAt(indexAnswer);
					indexAnswer++;
					if (!isWordCharacter(charAnswer)) {
						continue;
					}
					char charKey = ' ';
					keyFragmentsLoop:
					while (true) {
						if (indexKey >= keyText.length()) {
							while (indexKeyFrag < fragmentsKey.length) {
								Fragment fragmentKey = (Fragment) fragmentsKey[indexKeyFrag++];
								if (!fragmentKey.isMarkup()) {
									keyText = fragmentKey.getText();
									indexKey = 0;
									continue keyFragmentsLoop;
								}
							}
							cost += matches + 1;
							matches = 0;
							break answerFragmentsLoop;
						}
						charKey = keyText.charAt(indexKey++);
						if (isWordCharacter(charKey)) {
							if (charAnswer != charKey && (!ignoreCase || !(charAnswer + "").equalsIgnoreCase(charKey + ""))) {
								cost += matches + 1;
								matches = 0;
								break;
							}
							matches++;
							if (matches >= cost + matchesSinceError) {
								break answerFragmentsLoop;
							}
							break;
						}
					}
				}
			}
		}

		if (matches > 0) {
			return cost;
		} else {
			return INFINITE_COST;
		}
	}

	/**
	 * Returns an array that stores the cost of skipping ahead in the first fragments and the
	 * fragment and char position in the first fragments where the matching starts again.
	 * Returns EMPTY_INT_ARRAY as marker if no match was found or the cost exceeds 50.
	 */
	protected static int[] alignmentWithPositions(Object[] fragmentsKey, Object[] fragmentsAnswer, int indexKeyFrag, int indexKey,
		int indexAnswerFrag, int indexAnswer, int matchesSinceError, boolean ignoreCase) {

		String keyText;
		indexAnswerFrag--;
		indexAnswer--;
		indexKeyFrag--;
		indexKey--;
		keyText = ((Fragment)fragmentsKey[indexKeyFrag++]).getText();
		int matches = 0;
		int cost = 0;
		int[] allIndexes = new int[3];
		int answerFrag = indexAnswerFrag;
		int answerIndex = indexAnswer;

		answerFragmentsLoop:
		while(answerFrag < fragmentsAnswer.length) {
			Fragment fragmentAnswer = (Fragment)fragmentsAnswer[answerFrag++];
			if(!fragmentAnswer.isText()) continue;
			String answerText = fragmentAnswer.getText();

			while(answerIndex < answerText.length()) {
				char charAnswer = answerText.charAt(answerIndex);
				answerIndex++;
				if(!isWordCharacter(charAnswer)) continue;

				char charKey = ' ';

				// extra loop to enable to work with keyfragments iterations
				keyFragmentsLoop:
					while(true) {
						if(indexKey >= keyText.length()) {
							while(indexKeyFrag < fragmentsKey.length) {
								Fragment fragmentKey = (Fragment)fragmentsKey[indexKeyFrag++];
								if(!fragmentKey.isMarkup()) {
									keyText = fragmentKey.getText();
									indexKey = 0;
									continue keyFragmentsLoop;
								}
							}
							return EMPTY_INT_ARRAY;
						}
						charKey = keyText.charAt(indexKey++);
						if(!isWordCharacter(charKey)) continue;

						if(charAnswer != charKey && (!ignoreCase || !(charAnswer+"").equalsIgnoreCase(charKey+""))) {
							cost += matches +1;
							matches = 0;
							if(cost > 50) return EMPTY_INT_ARRAY;
							// restart the answer side from the start position
							answerFrag = indexAnswerFrag;
							answerIndex = indexAnswer;
							continue answerFragmentsLoop;
						}
						if(matches == 0) {
							allIndexes[1] = indexKeyFrag;
							allIndexes[2] = indexKey;
						}
						matches++;
						if(matches >= cost+matchesSinceError) break answerFragmentsLoop;
						break;
					}
				}
			}
		if(matches > 0) {
			allIndexes[0] = cost;
			return allIndexes;
		} else {
			return EMPTY_INT_ARRAY;
		}
	}


	/**
     * Splits the given text into text fragments and tags. If asPlainText is set to true the
     * whole text is returned as a single text fragment. Text fragments are html-unescaped and
     * non-breaking spaces are replaced by spaces.
     */
	private static Object[] toFragments(String text, boolean asPlainText) {
        List<Fragment> allFragments = new ArrayList<Fragment>();
		if(text == null) return new Fragment[0];
		if(asPlainText) allFragments.add(new Fragment(text, true));
		else {
			int plainfragstart = 0;
			int plainfragend = 0;
			while(plainfragend != -1 && plainfragstart <= text.length() && plainfragstart != -1) {
			    plainfragend = text.indexOf("<", plainfragstart);
                if(plainfragend != -1) {
                    if(plainfragend > 0) {
                        // add plain text before tag
                        String toFrag = StringEscapeUtils.unescapeHtml(text.substring(plainfragstart + (plainfragstart==0?0:1), plainfragend)).replace((char)160,' ');
                        allFragments.add(new Fragment(toFrag, true));
                    }
                    plainfragstart = text.indexOf(">", plainfragend);
                    if(plainfragstart != -1) {
                        // add tag
                        allFragments.add(new Fragment(text.substring(plainfragend, plainfragstart+1), false));
                    }
                }
            }
			if(plainfragstart == 0) {
				// not found a tag
				String toFrag = StringEscapeUtils.unescapeHtml(text).replace((char)160,' ');
				allFragments.add(new Fragment(toFrag.replaceAll("<", "&lt;"), true));
			} else if(plainfragstart+1 < text.length()) {
				String toFrag = StringEscapeUtils.unescapeHtml(text.substring(plainfragstart + 1)).replace((char)160,' ');
                allFragments.add(new Fragment(toFrag.replaceAll("<", "&lt;"), true));
            }
		}
        return allFragments.toArray();
	}

	/**
	 * Retrieves the plainText of the card-text.
	 *
	 * @return plain card-text
	 */
	public String getPlainText() {
		if (this.text == null) {
			return null;
		} else if (this.plainTextCache==null) {
			this.plainTextCache = TextConverter.toPlainText(this.text);
		}
		return this.plainTextCache;
	}

	public String getInlinedPlainText() {
		return TextConverter.inline(getPlainText());
	}

	/**
	 * Retrieves the full text including transcription and example in html-formatting.
	 *
	 * @return full text html-formatted
	 */
	public String getFullText() {
		return buildFullText(false);
	}

	/**
	 * Builds full text, see above.
	 *
	 * @param ascii only
	 * @return text
	 */
	private String buildFullText(boolean ascii) {
		if (getText() == null) {
			return null;
		}
		// remove whitespace from transcript and example before appending, otherwise equality check would suffer from untrimmed strings
		StringBuilder sb = new StringBuilder(getText().trim());
		String t = getTranscription();
		if (t != null) {
		    t = t.trim();
		}
		if (StringUtils.isNotEmpty(t) && (!ascii || StringUtils.isAsciiPrintable(t))) {
			sb.append(' ').append('[').append(t.trim()).append(']');
		}
		String e = getExample();
		if (e != null) {
		    e = e.trim();
		}
		if (StringUtils.isNotEmpty(e)) {
			sb.append("<br /><br />").append(e.trim());
		}
		return sb.toString();
	}

	/**
	 * Retrieves the full text in html-formatting. The transcription is only
	 * included if it is ASCII printable.
	 *
	 * @return full text with ASCII printable transcription
	 */
	public String getFullTextAscii() {
		return buildFullText(true);
	}

	/**
	 * Retrieves the plain version of getFullTextAscii().
	 *
	 * @return the complete plain text
	 */
	public String getFullPlainText() {
		if (fullPlainTextCache == null) {
			    String f = getFullTextAscii();
			    if (f == null) return null;
			    fullPlainTextCache = TextConverter.toPlainText(f);
        }
		return fullPlainTextCache;
	}

	/**
	 * @return the transcription
	 */
	public String getTranscription() {
		return transcription;
	}

	/**
	 * @param transcription	the transcription to set
	 */
	public void setTranscription(String transcription) {
		this.transcription = transcription;
	}

	/**
	 * @return the example
	 */
	public String getExample() {
		return example;
	}

	/**
	 * @param example	the example to set
	 */
	public void setExample(String example) {
		this.example = example;
	}

	/**
	 * @return the media associated with this card-text
	 */
	public List<MediaContainer> getMedia() {
		return media;
	}

	/**
	 * Add media associated with this card-text.
	 *
     * @param m MediaContainer
	 */
	public void addMedia(MediaContainer m) {
		media.add(m);
	}

	public boolean hasSamePlainText(CardText other) {
		String c1 = this.getFullPlainText();
		String c2 = other.getFullPlainText();
		if (c1 == null || c2 == null)
			return false;
		return c1.equals(c2);
	}
}
