/*
 * Wraps one JCommander whose main target is the global args object, with each command's args
 * object added as a sub-command under its name. parse fills those objects in place and honours
 * help; getCommand then maps the name JCommander recorded back to the Command instance.
 */
package org.zennonor.waf.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterDescription;
import com.beust.jcommander.ParameterException;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses the global options into args and the named command's own options into that command's
 * args.
 */
public final class CommandParser {
    private final Map<String, Command<?>> commandsByName = new HashMap<>();
    private final JCommander jCommander;

    public CommandParser(final Object args, final Command<?>... commands) {
        jCommander = new JCommander(args);
        for (final Command<?> command : commands) {
            jCommander.addCommand(command.getName(), command._getArgs());
            commandsByName.put(command.getName(), command);
        }
    }

    public Command<?> getCommand() {
        final String name = jCommander.getParsedCommand();
        // Null when argv held no command name, e.g. an empty argv.
        if (name == null) {
            throw new ParameterException("no command given; one of " + commandsByName.keySet() + " is expected");
        }
        return commandsByName.get(name);
    }

    /**
     * With the help option, prints the usage and ends the program.
     */
    public void parse(final String[] argv) {
        jCommander.parse(argv);
        for (final ParameterDescription parameter : jCommander.getParameters()) {
            // Checked only after parse, so bad options still throw before help can exit.
            if (parameter.isHelp() && parameter.isAssigned()) {
                jCommander.usage();
                System.exit(0);
            }
        }
    }
}
