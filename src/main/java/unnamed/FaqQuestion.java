package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * One help question with its answers in display order; expanded marks the question a caller asked
 * to open.
 */
public class FaqQuestion {
    private final String title;
    private final List<String> answers;
    private boolean expanded;

    public FaqQuestion(String title, String... answers) {
        this.title = title;
        this.answers = Arrays.asList(answers);
    }

    public String getTitle() {
        return title;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
