package net.belnetec.androidsdk.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Класс-хелпер для представления логических объектов Date в строчном виде и обратно.
 */
public final class DateHelper {
    //Список возможных входных форматов даты (двоеточия из входной строки удаляются заранее)
    private static final DateFormat[] _inFormats = new DateFormat[] {



            //YYYY-MM-dd'T'HHcolonmmcolonss.SSSZ
            createFormat("yyyy-MM-dd'T'HHmmss.SSSZ"),
            //YYYY-MM-dd'T'HHcolonmmcolonss.SSS'Z'
            createFormat("yyyy-MM-dd'T'HHmmss.SSS'Z'", "UTC"),
            //YYYY-MM-dd'T'HHcolonmmcolonss.SSS
            createFormat("yyyy-MM-dd'T'HHmmss.SSS"),
            //YYYY-MM-dd'T'HHcolonmmcolonssZ
            createFormat("yyyy-MM-dd'T'HHmmssZ"),
            //YYYY-MM-dd'T'HHcolonmmcolonss'Z'
            createFormat("yyyy-MM-dd'T'HHmmss'Z'", "UTC"),
            //YYYY-MM-dd'T'HHcolonmmcolonss
            createFormat("yyyy-MM-dd'T'HHmmss"),
            //YYYY-MM-dd
            createFormat("yyyy-MM-dd"),



            //YYYYMMdd'T'HHmmss.SSSZ
            createFormat("yyyyMMdd'T'HHmmss.SSSZ"),
            //YYYYMMdd'T'HHmmss.SSS'Z'
            createFormat("yyyyMMdd'T'HHmmss.SSS'Z'", "UTC"),
            //YYYYMMdd'T'HHmmss.SSS
            createFormat("yyyyMMdd'T'HHmmss.SSS"),
            //YYYYMMdd'T'HHmmssZ
            createFormat("yyyyMMdd'T'HHmmssZ"),
            //YYYYMMdd'T'HHmmss'Z'
            createFormat("yyyyMMdd'T'HHmmss'Z'", "UTC"),
            //YYYYMMdd'T'HHmmss
            createFormat("yyyyMMdd'T'HHmmss"),
            //YYYYMMdd
            createFormat("yyyyMMdd")};

    /**
     * Output is always UTC with a literal 'Z' and milliseconds, for example Date(0) gives
     * "1970-01-01T00:00:00.000Z".
     */
    private static final DateFormat _outFormat = createFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");

    /**
     * Метод для преобразования строки даты во внутреннее представление даты
     *
     * @param str - строка с текущей датой
     * @return - внутреннее представление текущей даты
     */
    public static synchronized Date dateFromString(@Nullable String str) {
        Date result;
        // Null, empty or the text "null" give the epoch, Date(0), rather than a null result.
        if (str == null || str.length() == 0 || "null".equals(str)) {
            result = new Date(0);
        } else {
            // Colons are removed first because none of the input patterns contain colons.
            str = prepareInputDate(str);
            int index;

            //Проходим по всем строкам-форматам во входном массиве
            for (index = 0; index < _inFormats.length; index += 1) {
                // Formats are tried in array order and the first success wins. DateFormat.parse
                // may ignore trailing text, so a short pattern placed before a longer one would
                // accept the string and drop its time part.
                try {
                    //Посылаем сигнал парсеру, чтобы он преобразовал поданную строку-аргумент
                    //в формате in в дату
                    Date date = _inFormats[index].parse(str);
                    if (date != null) {
                        return date;
                    }
                } catch (ParseException e) {
                }
            }

            // On failure the epoch is returned, so callers cannot tell an unparseable string from
            // a real epoch date.
            Log.e("Can't parse date from '" + str + "'\n" + Log.getStackTrace());
            result = new Date(0);
        }

        return result;
    }

    /**
     * Same matching as dateFromString, but it throws ParseException with offset 0 instead of
     * returning the epoch. Null, empty and "null" also throw.
     */
    public static synchronized Date dateFromStringUnsafe(@Nullable String str) throws ParseException {
        if (str != null && str.length() > 0 && !"null".equals(str)) {
            str = prepareInputDate(str);
            for(int index = 0; index < _inFormats.length; ++index) {
                try {
                    Date date = _inFormats[index].parse(str);
                    if (date != null) {
                        return date;
                    }
                } catch (ParseException e) {
                }
            }
        }

        throw new ParseException("Can't parse date from '" + str + "'", 0);
    }

    /**
     * Метод для преобразование даты в строку
     * @param date - исходная дата
     * @return - строка, содержащая дату date.
     */
    @Nullable
    public static synchronized String stringFromDate(@Nullable Date date) {
        // Null input gives null output.
        return date != null ? _outFormat.format(date) : null;
    }

    private static DateFormat createFormat(@NonNull String pattern) {
        return createFormat(pattern, null);
    }

    private static DateFormat createFormat(@NonNull String pattern, @Nullable String timeZone) {
        // Locale.ENGLISH keeps parsing and formatting independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // With no zone given, the formatter uses the default time zone, so inputs without an
        // offset are read as local time.
        if (timeZone != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        }

        return dateFormat;
    }

    // Убирает двоеточия и дополняет сокращённый часовой пояс (+03 -> +0300)
    private static String prepareInputDate(@NonNull String str) {
        // Only strings containing 'T' are changed. Date-only strings pass through untouched.
        if (str.lastIndexOf('T') != -1) {
            str = str.replace(":", "");
            // '+' is searched first. Without it, the last '-' is taken, which may be a date
            // hyphen; that leaves a long tail, so no padding is added.
            int tzBgn = str.lastIndexOf('+');
            if (tzBgn == -1) {
                tzBgn = str.lastIndexOf('-');
            }

            // Fewer than 4 characters means a sign and at most two digits, for example
            // "...T101112+03" becomes "...T101112+0300".
            if (tzBgn != -1 && str.length() - tzBgn < 4) {
                str = str + "00";
            }
        }

        return str;
    }
}
