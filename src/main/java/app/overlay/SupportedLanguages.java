/*
 * Checks whether the default locale's three-letter language code is in a fixed list of codes.
 */
package app.overlay;

import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public class SupportedLanguages {
	/**
	 * Codes are matched exactly against Locale.getISO3Language, so they must be lower-case
	 * three-letter codes; repeats such as glg and hat collapse into one entry in the set.
	 */
	private static final String[] supportedCodes = new String[] {
			"lat","arg","rup","ast","cat","cos","sdn","sdc","egl","ext","frp","fre","fra","fur","glg","lad","lld","lij","mwl","mxi","nap","nrf","oci","std","pcd","pms","por","rgn","rum","ron","roh","sro","scn","spa","vec","wln",
			"hat","mfe",
			"crs",
			"cbk","pap",
			"kea",
			"dan","nld","eng","fin","deu","hun","ita","nob","nno","nor","pol","swe","tgl","tur",
			"ltz",
			"aar","afr","sqi","aae","aat","aln","als",
			"aym","ayc",
			"azj","azb","slq","qxq",
			"eus",
			"ber",
			"bis",
			"hrv",
			"ces",
			"epo",
			"est",
			"gla","glg","hat","haw","isl","ind","gle",
			"kon","ldi","kwy","yom",
			"kur","ckb","kmr","sdh",
			"lav","lit","lug",
			"mri","mlt",
			"que",
			"smo","sco","slk","slv",
			"vie","cym",
	};

	static final Set<String> supportedLanguages = new ArraySet<String>(Arrays.asList(supportedCodes));

	static boolean isCurrentLanguageSupported() {
		// The default locale is read on every call, so a changed default takes effect without
		// rebuilding the set.
		final String currentLanguage = Locale.getDefault().getISO3Language();
		return supportedLanguages.contains(currentLanguage);
	}

	public static String currentLanguageIso3() {
		return Locale.getDefault().getISO3Language();
	}
}
