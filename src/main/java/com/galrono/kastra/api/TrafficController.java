/*
 * REST endpoints for one subscription's traffic. The GET handler reads stored daily traffic rows
 * for a date range and folds them into totals, per-day sums, per-hostname sums and quota usage,
 * then adds country figures from TrafficService. The admin-only POST handler starts a collection
 * run for the server the subscription is assigned to. Both handlers call subService.requireVisible
 * first, so the visibility check runs before any traffic data is read or collected.
 */
package com.galrono.kastra.api;

import com.galrono.kastra.domain.Subscription;
import com.galrono.kastra.domain.TrafficDaily;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.provisioning.SubscriptionService;
import com.galrono.kastra.provisioning.TrafficService;
import com.galrono.kastra.repo.SubscriptionRepository;
import com.galrono.kastra.repo.TrafficDailyRepository;
import com.galrono.kastra.security.CurrentUser;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/subscriptions/{subscriptionId}/traffic")
public class TrafficController {

    private final SubscriptionRepository subscriptions;
    private final SubscriptionService subService;
    private final TrafficDailyRepository traffic;
    private final TrafficService service;
    private final CurrentUser currentUser;

    public TrafficController(SubscriptionRepository subscriptions, SubscriptionService subService,
                             TrafficDailyRepository traffic, TrafficService service, CurrentUser currentUser) {
        this.subscriptions = subscriptions;
        this.subService = subService;
        this.traffic = traffic;
        this.service = service;
        this.currentUser = currentUser;
    }



    /**
     * Runs in a read-only transaction, so row.getVhost() and sub.getPlan() can be navigated while
     * the rows are being summed.
     */
    @Transactional(readOnly = true)
    @GetMapping
    public Map<String, Object> overview(@PathVariable long subscriptionId,
                                        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
                                        @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        Subscription sub = subService.requireVisible(subscriptionId);

        // Defaults use the UTC calendar. Called on the 17th with no parameters, the range is the
        // 1st of the current month through the 17th.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate start = from != null ? from : today.withDayOfMonth(1);
        LocalDate end = to != null ? to : today;
        // Only a strictly earlier end fails. A start equal to the end is a valid one-day range.
        if (end.isBefore(start)) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED, "Das Ende des Zeitraums liegt vor seinem Anfang.")
                    .hint("Vertausche die beiden Daten.");
        }

        List<TrafficDaily> rows = traffic.findForSubscription(subscriptionId, start, end);

        // Tägliche Summen
        Map<LocalDate, long[]> perDay = new TreeMap<>(); // [bytesIn, bytesOut, requests]
        // Je Domain (Vhost) summiert über den Zeitraum
        Map<String, long[]> perDomain = new LinkedHashMap<>();
        long totalIn = 0, totalOut = 0, requests = 0;

        for (TrafficDaily row : rows) {
            perDay.computeIfAbsent(row.getDay(), d -> new long[3]);
            long[] day = perDay.get(row.getDay());
            day[0] += row.getBytesIn();
            day[1] += row.getBytesOut();
            day[2] += row.getRequests();

            // Each row must have a vhost, because its hostname is the grouping key.
            String hostname = row.getVhost().getHostname();
            long[] domain = perDomain.computeIfAbsent(hostname, h -> new long[3]);
            domain[0] += row.getBytesIn();
            domain[1] += row.getBytesOut();
            domain[2] += row.getRequests();

            totalIn += row.getBytesIn();
            totalOut += row.getBytesOut();
            requests += row.getRequests();
        }

        // Without a plan the quota is 0, which is treated the same as a plan with no traffic
        // allowance.
        long quota = sub.getPlan() == null ? 0 : sub.getPlan().getTrafficBytes();

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("from", start.toString());
        out.put("to", end.toString());
        out.put("bytesIn", totalIn);
        out.put("bytesOut", totalOut);
        out.put("bytesTotal", totalIn + totalOut);
        out.put("requests", requests);
        out.put("quotaBytes", quota);
        // Percent with one decimal: 1234 bytes of a 10000-byte quota gives round(123.4) = 123,
        // then 12.3. The value is null when there is no positive quota, and it can exceed 100.
        out.put("quotaPercent", quota > 0 ? Math.round((totalIn + totalOut) * 1000.0 / quota) / 10.0 : null);
        out.put("days", perDay.entrySet().stream()
                .map(e -> Map.of("day", e.getKey().toString(),
                        "bytesIn", e.getValue()[0], "bytesOut", e.getValue()[1], "requests", e.getValue()[2]))
                .toList());
        // Domains nach Gesamtverbrauch, absteigend
        List<Map<String, Object>> domains = new ArrayList<>();
        // The comparator puts b before a, which sorts by bytesIn + bytesOut in descending order.
        perDomain.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue()[0] + b.getValue()[1], a.getValue()[0] + a.getValue()[1]))
                .forEach(e -> domains.add(Map.of("hostname", e.getKey(),
                        "bytesIn", e.getValue()[0], "bytesOut", e.getValue()[1],
                        "bytesTotal", e.getValue()[0] + e.getValue()[1], "requests", e.getValue()[2])));
        out.put("domains", domains);
        // The country figures are computed by TrafficService for the same subscription and range,
        // so they match the totals above.
        out.put("laender", service.laender(subscriptionId, start, end));
        out.put("besucherLand", service.besucherLandAn());
        return out;
    }

    /** Stößt das Einsammeln der Traffic-Daten für den Server des Abos an. */
    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/collect")
    public Map<String, Object> collect(@PathVariable long subscriptionId) {
        // Visibility is checked even for admins, so an unknown or hidden subscription fails here
        // before any collection starts.
        Subscription sub = subService.requireVisible(subscriptionId);
        if (sub.getServer() == null) throw KastraException.of(ErrorCode.NO_SERVER_ASSIGNED);
        // The server id is passed, not the subscription id. The returned count is reported as
        // "entries".
        return Map.of("status", "collected", "entries", service.collect(sub.getServer().getId()));
    }
}
