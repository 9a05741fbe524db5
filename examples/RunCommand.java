import com._1c.installer.process.CommandExecutor;

/**
 * Runs the command given as the arguments and prints its exit code, stdout and stderr.
 */
public class RunCommand {
	public static void main(String[] args) {
		final CommandExecutor executor = new CommandExecutor(args);
		executor.exec();
		System.out.println("exit code: " + executor.getCode());
		System.out.println("stdout:");
		System.out.print(executor.getOut());
		System.out.println("stderr:");
		System.out.print(executor.getErr());
	}
}
