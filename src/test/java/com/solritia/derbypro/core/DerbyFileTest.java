package com.solritia.derbypro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solritia.derbypro.FX;
import com.solritia.derbypro.main.DerbyPro;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DerbyFileTest {
	@Test
	void savedDerbyReadsBackWithCarsInTheDerbysGroups() throws Exception {
		Core core = FX.call(() -> {
			Core c = new Core(new DerbyPro());
			c.newDerby();
			Group bears = new Group("Bears");
			c.getDerby().getGroups().add(bears);
			c.getDerby().getCars().add(new Car("Ann", "Rocket", 7, bears));
			c.getDerby().getCars().add(new Car("Bob", "Comet", 8, bears));
			return c;
		});
		Path file = Files.createTempDirectory("derby").resolve("test.derby");
		FX.run(() -> {
			try {
				core.saveDerbyAs(file);
				core.newDerby();
				core.loadDerby(file);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		Derby derby = core.getDerby();
		assertEquals(2, derby.getCars().size());
		assertEquals("Rocket", derby.getCars().get(0).getName());
		Group group = derby.getCars().get(0).getGroup();
		assertEquals("Bears", group.getName());
		assertSame(group, derby.getCars().get(1).getGroup());
		assertSame(group, derby.getGroups().stream().filter(g -> g.getName().equals("Bears")).findFirst().get());
	}
}
