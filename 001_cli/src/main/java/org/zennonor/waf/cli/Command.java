/*
 * Base of every command: it holds the options object that parsing fills, the name it is selected
 * by, and a logger and marker keyed to the concrete subclass. CommandParser registers _getArgs
 * under getName, so once argv is parsed the same object carries this command's options into run.
 */
package org.zennonor.waf.cli;

import com.google.common.base.Preconditions;
import com.google.inject.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.zennonor.waf.lib.logging.LoggingUtils;

/**
 * A command that AbstractCliMain runs when its name is given on the command line. Its own
 * options are parsed into args.
 */
public abstract class Command<ArgsT> {
    private final ArgsT args;
    private final Logger logger;
    private final Marker logMarker;
    private final String name;

    protected Command(final ArgsT args, final String name) {
        this.args = Preconditions.checkNotNull(args);
        // getClass() is the subclass, so log lines name it rather than Command.
        this.logger = LoggerFactory.getLogger(getClass());
        this.logMarker = LoggingUtils.getMarker(getClass());
        this.name = Preconditions.checkNotNull(name);
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Marker getLogMarker() {
        return logMarker;
    }

    public final String getName() {
        return name;
    }

    public abstract void run(Injector injector) throws Exception;

    protected final ArgsT _getArgs() {
        return args;
    }
}
