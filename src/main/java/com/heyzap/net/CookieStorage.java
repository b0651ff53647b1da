package com.heyzap.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.heyzap.internal.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.List;

public final class CookieStorage {
	private static String cookies = null;

	protected static synchronized String getCookies(final Context context) {
		File cookieFile = new File(context.getFilesDir(), "Usr.hz");

		cookies = readCookieFile(cookieFile);

		Logger.log("cookies", cookies);
		if (cookies != null) {
			return cookies;
		}

		try {
			// Look for cookies left by another installed package.
			cookies = findInstalledCookies(context);

			if (cookies == null) {
				cookies = "";
			}

			// Store the cookies we found or the lack thereof.
			writeCookieFile(context, cookies);

			return cookies;

		} catch (Exception e) {
			return cookies;
		}
	}

	/**
	 * Looks for a cookie file in the data directories of the installed packages.
	 */
	private static String findInstalledCookies(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		for (PackageInfo pi : packages) {
			if (pi == null) {
				continue;
			}

			String cookie = readPackageCookies(pi);

			if (cookie != null) {
				return cookie;
			}
		}

		return null;
	}

	/**
	 * Writes the cookies value into every installed package that has a cookie file.
	 */
	static void shareCookies(Context context, String value) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		for (PackageInfo pi : packages) {
			if (pi == null) {
				continue;
			}

			String cookie = readPackageCookies(pi);
			if (cookie != null) {
				Context ctx = createContextFor(context, pi);
				if (ctx != null) {
					writeCookieFile(ctx, value);
				}
			}
		}

	}

	private static String readPackageCookies(PackageInfo pi) {
		File cookieFile = new File(pi.applicationInfo.dataDir + "/files", "Usr.hz");

	    return readCookieFile(cookieFile);
	}

	private static String readCookieFile(File cookieFile) {
		FileInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			inputStream = new FileInputStream(cookieFile);
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);

			String cookies = bufferedReader.readLine();

			return cookies != null ? cookies : "";
		} catch (FileNotFoundException fe) {
			// We simply couldn't find the file. No big deal.
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
				}
			}

			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (Exception e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Try to write the Cookies somewhere so we can find them later.
	 */
	private static void writeCookieFile(Context context, String toWrite) {
		if (toWrite != null) {
			FileOutputStream outputStream = null;
			try {
				outputStream = context.openFileOutput("Usr.hz", Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);

				outputStream.write(toWrite.getBytes());

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private static Context createContextFor(Context context, PackageInfo pi) {
		try {
			return context.createPackageContext(pi.packageName, Context.CONTEXT_RESTRICTED);
		} catch (Exception e) {
			// This happens but we don't really care about it.
			e.printStackTrace();
			return null;
		}
	}
}
