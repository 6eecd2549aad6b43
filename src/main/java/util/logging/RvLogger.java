/*
 * Logging facade in which each logger's message text is built by a pluggable Interpoler. Three
 * styles are offered: printf, MessageFormat and log4j placeholders. toMessage wraps a format, its
 * arguments and an optional throwable into a log4j Message whose text is built only when log4j
 * asks for it. createDebug prefixes every message with an ANSI-coloured marker and hands the
 * resulting Interpoler to Rvlog. The interface also holds ready-made loggers and a demo main.
 */
package util.logging;

import java.text.MessageFormat;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

import rv3D.NotNull;
import rv3D.Nullable;

public interface RvLogger {

    void printLn(String template, Object... args);

    void printErr(Throwable problem, String template, Object... args);

    /**
     * Convenience form with no throwable attached.
     */
    default void printErr(String template, Object... args) {
        printErr(null, template, args);
    }

    /**
     * Turns a format and its arguments into final text; a lambda can supply one, as createDebug
     * does.
     */
    @FunctionalInterface
    interface Interpoler {
        String interpolate(String format, Object... args);


        default Message toMessage(@Nullable Throwable callSite, @NotNull String format, Object... args) {
            // A null format is rejected when the message is created rather than later when log4j
            // formats it.
            Objects.requireNonNull(format, "formatting message can not be null");
            return new InterpolatingMessage(this, args, format, callSite);
        }




    }

    /**
     * Formatting is deferred: getFormattedMessage re-runs the interpoler on every call.
     * getThrowable exposes callSite so log4j can print its stack trace.
     */
    final class InterpolatingMessage implements Message {
        private final Object[] args;
        @NotNull
        private final String format;

        @Nullable
        private final Throwable callSite;

        private Interpoler interpoler;

        private InterpolatingMessage(Interpoler interpoler, Object[] args, @NotNull String format, @Nullable Throwable callSite) {
            this.interpoler = interpoler;
            this.args = args;
            this.format = format;
            this.callSite = callSite;
        }


        @Override
        public String getFormattedMessage() {
            return interpoler.interpolate(format, args);
        }

        @Override
        public String getFormat() {
            return format;
        }

        @Override
        public Object[] getParameters() {
            return args;
        }

        @Override
        public Throwable getThrowable() {
            return callSite;
        }
    }


    /**
     * SPRINTF expects %-specifiers, FMT indexed {0} placeholders, LOG positional {} placeholders.
     * Under FMT, "there was an {1} !!! ({0})" with "not really" and "error" yields "there was an
     * error !!! (not really)".
     */
    enum Interpolers implements Interpoler {
        SPRINTF {
            @Override
            public String interpolate(String format, Object... args) {
                return String.format(format, args);
            }
        },
        FMT {
            @Override
            public String interpolate(String format, Object... args) {
                return MessageFormat.format(format, args);
            }
        },
        LOG {
            @Override
            public String interpolate(String format, Object... args) {
                return new ParameterizedMessage(format, args).getFormattedMessage();
            }
        }
    }


    /**
     * ANSI palette color indexes.
     */
    @SuppressWarnings("unused")
    class ANSIColors {
        /**
         * Indexes 0 to 7 are the standard colours, and 8 to 15 are their bright variants in the
         * 256-colour palette.
         */
        public static final byte BLACK = (byte) 0x0;
        public static final byte RED = (byte) 0x1;
        public static final byte GREEN = (byte) 0x2;
        public static final byte YELLOW = (byte) 0x3;
        public static final byte BLUE = (byte) 0x4;
        public static final byte MAGENTA = (byte) 0x5;
        public static final byte CYAN = (byte) 0x6;
        public static final byte WHITE = (byte) 0x7;
        public static final byte BRIGHT_BLACK = (byte) 0x8;
        public static final byte BRIGHT_RED = (byte) 0x9;
        public static final byte BRIGHT_GREEN = (byte) 0xa;
        public static final byte BRIGHT_YELLOW = (byte) 0xb;
        public static final byte BRIGHT_BLUE = (byte) 0xc;
        public static final byte BRIGHT_MAGENTA = (byte) 0xd;
        public static final byte BRIGHT_CYAN = (byte) 0xe;
        public static final byte BRIGHT_WHITE = (byte) 0xf;
    }

    /**
     * Discards every message, so callers can hold a logger that prints nothing.
     */
    class NullLogger implements RvLogger {

        @Override
        public void printLn(String template, Object... args) {
        }

        @Override
        public void printErr(Throwable problem, String template, Object... args) {
        }


    }




    /**
     * create {@link Rvlog} debug level text colored with ANSI sequences.
     * Color values can be chosen from a limited range 256 ANSI palette
     *
     * @param marker       header text
     * @param type         interpolation format
     * @param front        color of displayed text
     * @param back         color of text background
     * @param flash        blinking header text
     * @return {@link RvLogger} level DEBUG
     * @see ANSIColors
     */
    static RvLogger createDebug(String marker,Interpoler type, byte front, byte back, boolean flash){
        // ESC[38;5;Nm sets the foreground to palette index N, ESC[48;5;Nm the background, and
        // ESC[5m enables blinking. With front BRIGHT_BLUE (12), back BLUE (4) and flash, the
        // header becomes ESC[38;5;12mESC[48;5;4mESC[5m followed by a space.
        String header= "\033[" +
                (new StringBuilder())
                        .append("38;5;")
                        .append (Interpolers.SPRINTF.interpolate("%d",front))
                        .append("m")
                        .append("\033[")
                        .append("48;5;")
                        .append(Interpolers.SPRINTF.interpolate("%d",back))
                        .append("m")
                        .append(flash?"\033[5m":"")
                        .append(" ")
                        .toString();
        // ESC[0m resets all attributes, so the colours stop after the marker and the message text
        // is printed plainly.
        String footer=" \033[0m";
        String mark= header+marker+footer;
        // The coloured marker is built once and prepended to every message, which the wrapped type
        // then formats.
        Interpoler i= (format,args) -> mark+type.interpolate(format,args);
        return new Rvlog(Level.DEBUG,i);
    }








    /**
     * Uses FMT, so its templates need indexed placeholders such as {0}.
     */
    RvLogger SIMPLE=new Rvlog(Level.INFO,Level.ERROR,Interpolers.FMT);

    /**
     * Demo that writes through each predefined logger and interpolation style, including a
     * throwable passed to printErr.
     */
    static void main(String... args) {
        BLUE_LOGGER.printLn("but not this, %s. blue %d/100","or this",100);
        YELLOW.printLn("please {} {}","talk to me",100);
        RvLogger main=RvLogger.createDebug("one timer", Interpolers.LOG,ANSIColors.RED, ANSIColors.GREEN,true);
        main.printLn("Même comme ça ça marche");


        try {
            throw new IllegalAccessException("for fun");
        }catch (IllegalAccessException e){
            RvLogger.SIMPLE.printErr(e,"there was an {1} !!! ({0})","not really","error");
            YELLOW.printErr(e,"there was an {1} !!! ({0})","not really","error");

            //in the main Rvlog class
            Rvlog.logs("on peut utiliser le mode %s","sprintf");
            Rvlog.log(Rvlog.Interpolers.SPRINTF,"ce qui est %.2f/%d %s",99.9999999,100,"pareil");
            Rvlog.logf("on peut {1} le mode {0}","MessageFormat","utiliser");
            Rvlog.log(Rvlog.Interpolers.FMT,"ce qui est {0, Number, #,##}/{1} {2}",99.9999999,100,"pareil");
            Rvlog.log("on peut {} le mode {}","utiliser","ParameterizedMessage");
            Rvlog.log(Rvlog.Interpolers.LOG,"ce qui est {}/{} {}",99.9999999,100,"pareil");
        }


    }


    /**
     * BLUE_LOGGER formats with SPRINTF (%s, %d), while YELLOW formats with LOG ({}), matching the
     * templates used in main.
     */
    RvLogger BLUE_LOGGER=createDebug("this is blue", Interpolers.SPRINTF,ANSIColors.BRIGHT_BLUE, ANSIColors.BLUE,true);
    RvLogger YELLOW=createDebug("talk to meeeeee", Interpolers.LOG,ANSIColors.RED, ANSIColors.BRIGHT_YELLOW,true);



}
