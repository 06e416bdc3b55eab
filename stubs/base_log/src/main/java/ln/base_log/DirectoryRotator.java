package ln.base_log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ln.base_data.text.Text;

/**
 * Stand-in for DirectoryRotator of the maker's base library ln.base_log: deletes dated
 * sub-directories once they are older than the retention days.
 */
public final class DirectoryRotator {
    private final int retentionDays;
    private final Pattern pattern;

    /**
     * @param retentionDays days that a dated directory is kept
     * @param pattern       regular expression of the directory names, whose groups 1, 2 and 3 are
     *                      year, month and day
     */
    public DirectoryRotator(int retentionDays, String pattern) {
        this.retentionDays = retentionDays;
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Deletes, with all they hold, the sub-directories of the directory whose names match the
     * pattern and whose date lies more than the retention days back. Other entries stay.
     */
    public void rotateLogs(File directory) {
        final LocalDate oldestKept = LocalDate.now().minusDays(retentionDays);
        final File[] children = Optional.ofNullable(directory.listFiles(File::isDirectory)).orElse(new File[0]);
        for (File child : children) {
            final Matcher matcher = pattern.matcher(child.getName());
            try {
                if (matcher.matches() && LocalDate.of(Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))).isBefore(oldestKept)) {
                    delete(child.toPath());
                }
            } catch (DateTimeException e) {
                Logger.warning(Text.safeValueOf("Not a date, kept: " + child), e);
            }
        }
    }

    private static void delete(Path directory) {
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            Logger.warning(Text.safeValueOf("Unable to delete " + directory), e);
        }
    }
}
