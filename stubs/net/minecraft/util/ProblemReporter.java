// Stand-in for the game's problem collector (net.minecraft.util.ProblemReporter) used while saving and loading.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    void report(Problem problem);

    interface Problem {
        String description();
    }

    /** Keeps every reported problem. */
    class Collector implements ProblemReporter {
        private final List<Problem> problems = new ArrayList<>();

        @Override
        public void report(Problem problem) {
            problems.add(problem);
        }

        public boolean isEmpty() {
            return problems.isEmpty();
        }

        public String getReport() {
            return String.join("\n", problems.stream().map(Problem::description).toList());
        }
    }
}
