/*
 * Runs the status subcommand, which reports in one chat message how the logging pipeline is doing.
 * At the moment it runs, it reads counters from the log queue and the writer plus the storage's
 * database and problem text. It then formats them into the placeholders of a single fixed
 * template.
 */
package co.callavan.xrewind.command;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.core.command.CommandSpec;
import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.core.text.Message;
import co.callavan.xrewind.core.text.Placeholders;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.log.Writer;

/** Whether logging is keeping up. */
public final class StatusCommand {

    /**
     * Built once. <dropped> ends the second line, so it disappears entirely when nothing was
     * missed.
     */
    private static final Message STATUS = Message.of(""
            + "<prefix><highlight>Storage</highlight>: <storage>\n"
            + "<highlight>Saved</highlight> since startup: <written> changes. Waiting: <waiting>.<dropped>\n"
            + "<highlight>Last batch</highlight>: <batch>\n"
            + "<highlight>Problem</highlight>: <problem>");

    private StatusCommand() {
    }

    public static CommandSpec spec(XRewind rewind) {
        return CommandSpec.named("status").permission("xrewind.status")
                .description("Whether logging is keeping up.")
                .usage("/xrewind status")
                .executes(invocation -> {
                    // The database may be null, which is shown as "not ready".
                    Database database = rewind.storage().database();
                    LogQueue queue = rewind.queue();
                    Writer writer = rewind.writer();
                    // Drops from the queue and the writer are summed, and only a nonzero total
                    // adds the " Missed: N." suffix.
                    long dropped = queue.dropped() + writer.dropped();
                    // A size of 0 shows "none yet". Otherwise nanoseconds become milliseconds, so
                    // 2,500,000 ns prints as 2.5 ms.
                    int batch = writer.lastBatchSize();
                    // Counts use %,d with the default locale's grouping. The writer's problem wins
                    // over the storage's, and "none" shows only when both are null.
                    invocation.sender().sendMessage(STATUS.chat(
                            Placeholders.text("storage",
                                    database == null ? "not ready" : database.description()),
                            Placeholders.text("written", String.format("%,d", writer.written())),
                            Placeholders.text("waiting", String.format("%,d", queue.size())),
                            Placeholders.text("dropped", dropped == 0 ? ""
                                    : " Missed: " + String.format("%,d", dropped) + "."),
                            Placeholders.text("batch", batch == 0 ? "none yet"
                                    : String.format("%,d changes in %.1f ms", batch,
                                    writer.lastBatchNanos() / 1_000_000.0)),
                            Placeholders.text("problem", writer.problem() != null ? writer.problem()
                                    : rewind.storage().problem() != null ? rewind.storage().problem() : "none")));
                });
    }
}
